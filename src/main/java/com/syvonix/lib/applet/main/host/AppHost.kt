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
import com.syvonix.lib.applet.main.AppletHostManager
import com.syvonix.lib.applet.main.AppletRuntime
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.checkupdate.ErrorPage
import com.syvonix.lib.applet.main.checkupdate.LoadingPage2
import com.syvonix.lib.applet.main.state.HostedPage
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.JsInjector
import com.syvonix.lib.applet.utils.FileUtils2
import org.json.JSONObject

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

    /** Binds to the host app's process and starts the applet's load (its loader, by the applet's type). */
    fun load() {
        start()
        bindCapsule()
        LoadingPage2(this)
        loader.onCreate()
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
     * covered by the host app's loading page when it named one and in turn by its own loading
     * content when its loading callback asks for it.
     */
    override fun showPage(page: HostedPage) {
        activity.findViewById<View>(R.id.fin_applet_error_page)!!.visibility = if (page is ErrorPage) View.VISIBLE else View.GONE
        if (page is ErrorPage) shownError?.let { activity.showError(it) }
        if (page is LoadingPage2 && !stateManager.isLoadingComplete()) {
            activity.findViewById<View>(R.id.fin_applet_loading_page)!!.visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.fin_applet_loading_title)!!.text = finAppInfo.appTitle
            loadingPage?.takeIf { it.parent == null }?.let {
                val screen = activity.findViewById<View>(R.id.capsuleView)!!.parent as ViewGroup
                screen.addView(it, screen.indexOfChild(activity.findViewById(R.id.capsuleView)))
                it.onUpdate(finAppInfo.appTitle.orEmpty(), finAppInfo.appAvatar.orEmpty())
            }
            val callback = FinAppProcessClient.appletLoadingCallback
            if (callback != null && callback.shouldShowCustomContent(finAppInfo)) {
                callback.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
            }
        }
    }

    override fun onLoadingComplete() {
        activity.findViewById<View>(R.id.fin_applet_loading_page)!!.visibility = View.GONE
        loadingPage?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /** The host app's page shown while the applet loads (FinAppProcessClient.appletLoadingPage); null when it names none. */
    private val loadingPage: IFinAppletLoadingPage? by lazy {
        FinAppProcessClient.appletLoadingPage?.getConstructor(android.content.Context::class.java)?.newInstance(activity)
    }

    fun getAppletLoadingPage(): IFinAppletLoadingPage? = loadingPage

    /** The start failed before this screen opened (the error came with it): the error page shows it. */
    fun showStartError(error: Error) {
        bindCapsule()
        shownError = error
        ErrorPage(this)
    }

    override fun showError(error: Error) {
        shownError = error
        ErrorPage(this)
        loadingPage?.takeIf { it.parent != null }?.let {
            it.getFailureLayout().visibility = View.VISIBLE
            it.onLoadingFailure(error.title.orEmpty(), error.message.orEmpty())
        }
        invokeAidlServerApi("onAppletLoadFail") { onAppletLoadFail(appId, error.code, error.message); null }
    }

    /** The package and framework are on the device: the loader creates the applet (and syncs its files). */
    override fun onAppletReady(applet: FinApplet?) = loader.onAppletReady(applet)

    /** The host's screen is ready for the applet: its error page (of an earlier failure) goes. */
    fun prepareAppHost() {
        activity.findViewById<View>(R.id.fin_applet_error_page)!!.visibility = View.GONE
    }

    /** An offline web applet's page: its web view container's manager. */
    fun getOfflineWebPage(): AppletHostManager? = if (finAppInfo.isOfflineWeb) AppletHostManager.get(activity) else null

    /** An offline web applet's APIs (it has no service). */
    fun bindOfflineWeb(apisManager: ApisManager) {
        bindApis(apisManager)
    }

    /** An offline web applet's files are in place: its container shows its first page (app.json's, else index.html). */
    fun loadOfflineWeb() = AppletHostManager.get(activity).loadOfflineWeb(
        FileUtils2.toFileUrl(getAppConfig().getMiniAppSourcePath(activity)) + "/" + getAppConfig().rootPath.ifEmpty { "index" } + ".html"
    )

    /** A web game's APIs; its frame (AppletHostManager's container, which runs its service) loads once the files are in. */
    fun bindGame(appService: AppService, apisManager: ApisManager) {
        bindApis(apisManager)
        whenSynced { AppletHostManager.get(activity).loadGameFrame() }
    }

    /** The running applet's parts (its web view manager). */
    fun appletRuntime(): AppletRuntime = getFinContext()

    fun getAppletRuntime(): AppletRuntime? = appletRuntime()

    /** Hears that the container's page (a web game's frame, an offline web page) loaded. */
    fun interface PageLoadHandler {
        fun onPageLoaded(path: String?, reloaded: Boolean)
    }

    /** The container's page loaded: the applet has launched, and a web game's frame goes on to its settings and script. */
    fun pageLoadHandler() = PageLoadHandler { path, _ ->
        stateManager.onPageLoaded("cold_start", path ?: finAppInfo.appId)
        if (finAppInfo.isGame) AppletHostManager.get(activity).onFramePageLoaded()
    }

    /** What this start hands the applet: its launch options (path, query, referrer); none without start params. */
    fun launchExtras(): LaunchExtras? = finAppInfo.startParams?.let { LaunchExtras(it) }

    inner class LaunchExtras(private val startParams: FinAppInfo.StartParams) {
        fun launchParams() = JSONObject(JsInjector.buildLaunchOptions(startParams, getAppConfig()))
    }

    /** The service started: the applet has opened. */
    override fun onAppServiceReady() {
        super.onAppServiceReady()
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
        // The host app's loading page shows the applet's title and icon once they came.
        activity.runOnUiThread { loadingPage?.takeIf { it.parent != null }?.onUpdate(info.appTitle.orEmpty(), info.appAvatar.orEmpty()) }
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

    /** What goes to the applet's service goes through its loader (to its service, or its game). */
    override fun sendToServiceJSBridge(event: String, params: String, viewId: Int?, valueCallback: ValueCallback<String>?) =
        loader.sendToServiceJSBridge(event, params, viewId, valueCallback)

    // Before the applet opened (no page), what is sent to a page goes unanswered (null).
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
