package com.syvonix.lib.applet.main.host

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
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
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.state.launch.FinAppletPageLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceReadyState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceStartState
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sync.AppSyncManager
import java.io.File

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
    private var pageView: WebView? = null

    /** The applet's API calls, routed by name. */
    val apisManager by lazy { ApisManager(this, null, getFinStoreConfig()) }

    /** The applet's service, once the applet opened. */
    var appService: AppService? = null
        private set

    /** The first page's web view, once the applet opened. */
    fun firstPage(): WebView? = pageView

    val loadEntry by lazy {
        FinAppletLoadEntry(activity, this, object : IFinAppletEventCallback {
            override fun onEvent(event: String, updateState: Boolean, extra: Map<String, Any?>?) =
                appContext.reportEvent(event, updateState, extra)
        })
    }

    /** Binds to the host app's process and starts the applet's load by its type. */
    fun load() {
        start()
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

    override fun rootLayout(): ViewGroup = activity.findViewById(R.id.fin_applet_root)!!

    override fun showPage(page: HostedPage) {
        activity.findViewById<View>(R.id.fin_applet_error_page)!!.visibility = if (page is ErrorPage) View.VISIBLE else View.GONE
        if (page is ErrorPage) shownError?.let { activity.showError(it) }
    }

    /** The start failed before this screen opened (the error came with it): the error page shows it. */
    fun showStartError(error: Error) {
        shownError = error
        ErrorPage(this)
    }

    override fun showError(error: Error) {
        shownError = error
        ErrorPage(this)
        invokeAidlServerApi("onAppletLoadFail") { onAppletLoadFail(appId, error.code, error.message); null }
    }

    /** The package and framework are on the device: unzip the applet, then open its first page. */
    override fun onAppletReady(applet: FinApplet?) {
        AppSyncManager().sync(this, object : FinSimpleCallback<Any>() {
            // A native game runs in the game runtime; other applets open their first page.
            override fun onSuccess(result: Any?) = finGameManager?.startGame() ?: openFirstPage()
            override fun onError(code: Int, message: String?) = stateManager.onFailure(Error(code, "", message), true)
            override fun onProgress(progress: Int, message: String?) {
                if (progress == 103) appContext.reportEvent("unzip_applet_start", true)
            }
        })
    }

    private fun openFirstPage() {
        if (activity.isDestroyed || stateManager.getCurrentState() is FailureState) return
        val config = getAppConfig()
        config.load(activity)
        val path = finAppInfo.startParams?.pageURL?.takeIf { it.isNotBlank() } ?: config.rootPath
        val file = File(config.getMiniAppSourceDir(activity), path.removePrefix("/").substringBefore("?") + ".html")
        stateManager.moveTo(FinAppletServiceStartState(this))
        val service = AppService(this, object : AppService.Listener {
            override fun onInvokeApi(event: String, params: String?, callback: ICallback) = apisManager.invoke(event, params, callback)
            override fun onServiceEvent(event: String, params: String?) {
                if (event == "serviceReady") onAppletServiceReady(path)
            }
        })
        appService = service
        service.start(config.getFrameworkDir(activity), config.getMiniAppSourceDir(activity))
        stateManager.moveTo(FinAppletServiceLoadState(this))
        stateManager.moveTo(FinAppletPageLoadState(this))
        activity.title = finAppInfo.appTitle ?: config.getNavigationBarTitleText(path)
        val web = WebView(activity)
        rootLayout().addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web.loadUrl(android.net.Uri.fromFile(file).toString())
        pageView = web
    }

    /** The service started: the applet has opened. */
    private fun onAppletServiceReady(path: String) {
        stateManager.moveTo(FinAppletServiceReadyState(this))
        stateManager.moveTo(FinAppletSuccessState(this))
        invokeAidlServerApi("onAppletInitComplete") { onAppletInitComplete(appId); null }
        FinAppProcessClient.appletOpenCallback?.onAppletOpen(activity, path, finAppInfo)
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
        val web = pageView
        if (web == null) callback.onReceiveValue(null)
        else web.evaluateJavascript("FinChatJSBridge.subscribeHandler('$event',$params,$viewId)", callback)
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
        val web = pageView
        if (web == null) callback.onReceiveValue(null) else web.evaluateJavascript("document.title", callback)
    }

    override fun invokeWebApi(functionName: String, callback: FinSimpleCallback<String>) =
        callback.onError(-1, "$functionName: no web API runs in this applet yet")

    companion object {
        private const val TAG = "AppHost"
    }
}
