package com.syvonix.lib.applet.main.host

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ipc.AppletInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.checkupdate.ErrorPage
import com.syvonix.lib.applet.main.checkupdate.LoadingPage2
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.loader.FinAppletLoadEntry
import com.syvonix.lib.applet.main.state.HostedPage
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceReadyState
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sync.AppSyncManager
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager

/**
 * The host of an applet opened in its own screen (FinAppHomeActivity): it binds to the host app's
 * process, loads the applet through the load entry and its states, unzips it and opens its first
 * page; the load's failure shows the error page.
 */
open class AppHost(
    override val activity: FinAppHomeActivity,
    finAppInfo: FinAppInfo,
    error: Error?
) : Host(activity, finAppInfo, false, false, emptyList(), error ?: Error(0, null, null)) {

    private val sharedContext by lazy { FinContext(this) }
    private var loadedConfig: AppConfig? = null
    private var shownError: Error? = error

    val loadEntry by lazy {
        FinAppletLoadEntry(activity, this, object : IFinAppletEventCallback {
            override fun onEvent(event: String, updateState: Boolean, extra: Map<String, Any?>?) =
                appContext.reportEvent(event, updateState, extra)
        })
    }

    /** Binds to the host app's process and starts the applet's load by its type. */
    fun load() {
        start()
        bindCapsule()
        LoadingPage2(this)
        val info = finAppInfo
        when {
            info.isLocalAssetsApplet -> loadEntry.loadLocalAssetsApplet()
            info.isLocalApplet -> loadEntry.loadLocalApplet()
            info.isLocalInterfaceApplet -> loadEntry.loadLocalInterfaceApplet()
            else -> when (info.appType) {
                "review" -> loadEntry.loadReviewApplet()
                "development" -> loadEntry.loadDevelopmentApplet()
                "trial" -> loadEntry.loadTrialApplet()
                "temporary" -> loadEntry.loadTemporaryApplet()
                "remoteDebug" -> loadEntry.loadRemoteDebugApplet()
                else -> loadEntry.loadReleaseApplet()
            }
        }
    }

    /**
     * The capsule's buttons go to the host app's capsule handler when it registered one; without
     * one, more toggles the screen's more menu and close finishes the applet.
     */
    private fun bindCapsule() {
        val capsule = activity.findViewById<CapsuleView>(R.id.capsuleView)!!
        capsule.setOnMoreButtonClickListener {
            val handler = FinAppProcessClient.capsuleHandler
            if (handler == null) moreMenuHelper()?.toggleMoreMenu()
            else handler.onMoreButtonClick(activity, appId, CapsuleHandler.MoreButtonClickHandler(this))
        }
        capsule.setOnCloseButtonClickListener {
            val handler = FinAppProcessClient.capsuleHandler
            if (handler == null) finishApplet()
            else handler.onCloseButtonClick(activity, appId, CapsuleHandler.CloseButtonClickHandler(this))
        }
    }

    override fun rootLayout(): ViewGroup = activity.findViewById(R.id.fin_applet_root)!!

    /**
     * The error page covers the applet when it is shown; the loading page while the applet loads,
     * covered in turn by the host app's own loading content when its loading callback asks for it.
     */
    override fun showPage(page: HostedPage) {
        activity.findViewById<View>(R.id.fin_applet_error_page)!!.visibility = if (page is ErrorPage) View.VISIBLE else View.GONE
        if (page is ErrorPage) shownError?.let { activity.showError(it) }
        if (page is LoadingPage2 && !stateManager.isLoadingComplete()) {
            activity.findViewById<View>(R.id.fin_applet_loading_page)!!.visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.fin_applet_loading_title)!!.text = finAppInfo.appTitle
            val callback = FinAppProcessClient.appletLoadingCallback
            if (callback != null && callback.shouldShowCustomContent(finAppInfo)) {
                callback.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
            }
        }
    }

    override fun onLoadingComplete() {
        activity.findViewById<View>(R.id.fin_applet_loading_page)!!.visibility = View.GONE
    }

    /** The start failed before this screen opened (the error came with it): the error page shows it. */
    fun showStartError(error: Error) {
        bindCapsule()
        shownError = error
        ErrorPage(this)
    }

    override fun showError(error: Error) {
        shownError = error
        ErrorPage(this)
        invokeAidlServerApi("onAppletLoadFail") { onAppletLoadFail(appId, error.code, error.message); null }
    }

    /** The package and framework are on the device: unzip the applet, then create it. */
    override fun onAppletReady(applet: FinApplet?) {
        AppSyncManager().sync(this, object : FinSimpleCallback<Any>() {
            // A native game runs in the game runtime; other applets are created and open their first page.
            override fun onSuccess(result: Any?) = finGameManager?.startGame() ?: createApp()
            override fun onError(code: Int, message: String?) = stateManager.onFailure(Error(code, "", message), true)
            override fun onProgress(progress: Int, message: String?) {
                if (progress == 103) appContext.reportEvent("unzip_applet_start", true)
            }
        })
    }

    /**
     * The applet's API routers (its pages' and its service's) and its service are made and bound:
     * the service starts and the first page opens. The loading page goes now, unless the host
     * app's loading content covers the applet (its handler's onComplete ends the loading then).
     */
    private fun createApp() {
        if (activity.isDestroyed || stateManager.getCurrentState() is FailureState) return
        getAppConfig().load(activity)
        val store = getFinStoreConfig()
        bindManagers(ApiContext(this, null, store).apply { init() }, ApisManager(this, null, store).apply { init() }, AppService(this))
        recordAppletUsed()
        // A remote-debug build joins its debug session (the channel and relays its store info names).
        if (finAppInfo.appType == "remoteDebug") RemoteDebugManager.connect(activity, this, finAppInfo.info?.get("channelId") as String?, (finAppInfo.info?.get("serverUrls") as List<*>?)?.map { it.toString() })
        val callback = FinAppProcessClient.appletLoadingCallback
        if (callback == null || !callback.shouldShowCustomContent(finAppInfo)) stateManager.onLoadingComplete()
    }

    /** The applet starts anew on [path]: its routers, service and first page are made again. */
    override fun restartApp(info: FinAppInfo?, path: String?, query: String?) {
        super.restartApp(info, path, query)
        createApp()
    }

    /** A release applet's use is counted: the used applets (the scope screen's list) show it. */
    private fun recordAppletUsed() {
        val appId = finAppInfo.appId
        if (finAppInfo.appType != "release" || appId.isNullOrBlank()) return
        val stores = com.syvonix.lib.applet.cache.StoreManager.getInstance(activity.application)
        val applet = stores.appletStore.loadByType(appId, com.syvonix.lib.applet.modules.store.FinAppletType.RELEASE) ?: return
        applet.numberUsed += 1
        stores.appletStore.saveAndMarkUsed(applet)
        stores.usedAppletStore.addUsedApplet(applet, getFinAppConfig().userId)
    }

    /** The service started: the applet has opened. */
    override fun onAppServiceReady() {
        super.onAppServiceReady()
        stateManager.moveTo(FinAppletServiceReadyState(this))
        stateManager.moveTo(FinAppletSuccessState(this))
        invokeAidlServerApi("onAppletInitComplete") { onAppletInitComplete(appId); null }
        FinAppProcessClient.appletOpenCallback?.onAppletOpen(activity, getCurrentPage()?.currentUrl.orEmpty(), finAppInfo)
    }

    override fun getFinContext(): FinContext = sharedContext

    override fun getFinAppConfig(): FinAppConfig = FinAppEnv.finAppConfig

    override fun getAppConfig(): AppConfig = loadedConfig?.takeIf { it.frameworkVersion == finAppInfo.frameworkVersion }
        ?: AppConfig(finAppInfo.appId, getFinStoreConfig().storeName, finAppInfo.frameworkVersion).also { loadedConfig = it }

    override fun updateAppInfo(info: FinAppInfo, restart: Boolean) {
        super.updateAppInfo(info, restart)
        if (restart) onAppletReady(null)
    }

    override fun moveTaskToFront() = activity.moveTaskToFront()

    /** The applet closes for good: its screen finishes, not kept alive. */
    fun finishApplet() {
        removeKeepAlive(true)
        closeApplet(true)
    }

    private val moreMenu by lazy { MoreMenuHelper(this) }

    /** The screen's more menu. */
    fun moreMenuHelper(): MoreMenuHelper? = moreMenu

    /** The location users (LocationManager2s, by token) taking fixes for the applet now. */
    private val locationUsers = mutableSetOf<Int>()
    val isUsingLocation: Boolean get() = locationUsers.isNotEmpty()
    fun notifyUsingLocation(token: Int) { locationUsers.add(token) }
    fun cancelUsing(token: Int) { locationUsers.remove(token) }

    override fun closeApplet(force: Boolean) = activity.finish()

    override fun onAidlServerLost() = FLog.w(TAG, "the host app's process is gone")

    override fun onServiceReady() = FLog.d(TAG, "bound to the host app's process")

    /** A new start of the running applet: its screen comes to the front. */
    override fun dispatchRequest(appletInfo: AppletInfo) = activity.runOnUiThread { activity.moveTaskToFront() }

    override fun dispatchRequestWithAction(appletInfo: AppletInfo, action: () -> Unit) {
        if (appletInfo.appId == appId) activity.runOnUiThread(action)
    }

    // Before the applet opened (no service, no page), what is sent to them goes unanswered (null).
    override fun sendToServiceJSBridge(event: String, params: String, viewId: Int?, valueCallback: ValueCallback<String>?) {
        finGameManager?.let { return it.sendToServiceJSBridge(event, params, 0, valueCallback) }
        val service = appService
        if (service == null) valueCallback?.onReceiveValue(null)
        else service.sendToServiceJSBridge(event, params, viewId, valueCallback)
    }

    override fun sendToWebView(event: String, params: String, viewId: Int, callback: ValueCallback<String>) {
        val web = getPageManager()?.getPageCore(viewId)?.pageWebView
        if (web == null) callback.onReceiveValue(null)
        else web.sendToPageJSBridge(event, params, viewId, callback)
    }

    override fun dispatchServiceEvent(event: String, params: String) = sendToServiceJSBridge(event, params, null, null)

    override fun notifyServiceEvent(functionName: String, args: String) = sendToServiceJSBridge(functionName, args, null, null)

    override fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit) {
        val root = rootLayout()
        if (root.width <= 0 || root.height <= 0) return onGet(null)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        onGet(bitmap)
    }

    override fun evaluateScript(callback: ValueCallback<String>) {
        val web = getCurrentPage()?.pageCore?.pageWebView
        if (web == null) callback.onReceiveValue(null) else web.executeJavaScript("document.title", callback)
    }

    override fun invokeWebApi(functionName: String, callback: FinSimpleCallback<String>) =
        callback.onError(-1, "$functionName: no web API runs in this applet yet")

    companion object {
        private const val TAG = "AppHost"
    }
}
