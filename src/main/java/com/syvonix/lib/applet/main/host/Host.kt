package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.page.PageChangeListener
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.main.state.IFinAppletStateManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.state.launch.FinAppletPageLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceStartState
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.BasePageView
import com.syvonix.lib.applet.page.PageManager
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.service.AppService

/**
 * An applet's host in the applet process: its screen, its info and set-up, its load's state
 * manager and event record. The names callers use for one thing (appConfig / getAppConfig(), ...)
 * lead to the one member HostBase declares.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isTrialMode: Boolean,
    isPreload: Boolean,
    pagePaths: List<String>,
    error: Error
) : HostBase(activity, finAppInfo, isTrialMode, isPreload, pagePaths, error) {

    @get:JvmName("appConfigValue")
    val appConfig: AppConfig get() = getAppConfig()

    @get:JvmName("finAppConfigValue")
    val finAppConfig: FinAppConfig get() = getFinAppConfig()

    @get:JvmName("appIdValue")
    val appId: String get() = getAppId()

    @get:JvmName("isComponentValue")
    val isComponent: Boolean get() = isComponent()

    @get:JvmName("isTrialModeValue")
    val isTrialMode: Boolean get() = isTrialMode()

    val stateManager: IFinAppletStateManager by lazy { AppletStateManager(this) }

    val appContext: AppContext by lazy { AppContext(this) }

    /** The applet's loader: it loads the applet into this host and hands it the host's lifecycle. */
    val loader: com.syvonix.lib.applet.main.loader.IAppletLoader by lazy { com.syvonix.lib.applet.main.loader.AppletLoader(this) }

    /** What the applet's parts share (its packages, performance entries). */
    val context: com.syvonix.lib.applet.main.FinContext get() = getFinContext()

    /** A native game's runtime, for a game of that type. */
    val finGameManager: com.syvonix.lib.applet.fingame.FinGameManager? by lazy {
        if (finAppInfo.isNativeGameType) com.syvonix.lib.applet.fingame.FinGameManager(this) else null
    }

    /** The service side other bridges than the service's web view call (a native game's runtime). */
    val serviceManager by lazy { com.syvonix.lib.applet.service.ServiceManager(this) }

    private val runtimeState = RuntimeState()

    fun runtimeState(): RuntimeState = runtimeState

    /** While kept alive, the applet's screen stays open in the background after it closes. */
    var keepAlive = false
        private set

    fun getFinStoreConfig(): FinStoreConfig = finAppInfo.finStoreConfig

    /** The store's config as JSON, as requests to the store take it. */
    fun getFinstoreConfig(): String = com.syvonix.lib.applet.modules.common.gSon.toJson(getFinStoreConfig())

    /** Takes [info] as the running applet's (after its store sent newer info); [restart] opens it anew. */
    open fun updateAppInfo(info: FinAppInfo, restart: Boolean) {
        finAppInfo = info
    }

    fun removeKeepAlive(remove: Boolean) {
        keepAlive = !remove
    }

    abstract fun rootLayout(): ViewGroup

    /** The screen's content: its root layout. */
    val contentView: ViewGroup get() = rootLayout()

    /** Shows one of the screen's own pages (ErrorPage, LoadingPage2, ...) over the applet. */
    abstract fun showPage(page: com.syvonix.lib.applet.main.state.HostedPage)

    /** The load failed: the error page shows [error]. */
    abstract fun showError(error: Error)

    /** The applet's package and framework are on the device: the applet launches from them. */
    abstract fun onAppletReady(applet: FinApplet?)

    private var pageManager: PageManager? = null
    private var apisManager: ApisManager? = null

    /** The applet's service, once the applet was created. */
    var appService: AppService? = null
        private set

    private val vConsole by lazy { VConsoleManager(this) }

    fun getVConsoleManager(): VConsoleManager = vConsole

    /** The applet's pages, once the applet was created. */
    fun getPageManager(): PageManager? = pageManager

    /** The page that shows (the top one). */
    fun getCurrentPage(): BasePageView? = pageManager?.currentPage()

    /** The applet's API router, once the applet was created. */
    fun getApisManager(): ApisManager? = apisManager

    /** The applet's API router, for an applet without pages (a game, an offline web applet). */
    protected fun bindApis(apisManager: ApisManager) {
        this.apisManager = apisManager
    }

    /** The applet's service alone (a web game's, which has no pages) starts once the files are in. */
    protected fun startService(appService: AppService) {
        this.appService = appService
        whenSynced { getAppConfig().let { appService.start(it.getFrameworkDir(activity), it.getMiniAppSourceDir(activity)) } }
    }

    fun getCurrentPageView(): BasePageView? = getCurrentPage()

    /** Stops the top page's pull-down refresh; that page. */
    fun stopPullDownRefresh(): BasePageView? = getCurrentPage()?.also { it.stopPullDownRefresh() }

    /** The host app's component classes by component name (live-player, live-pusher). */
    fun getComponentClassNames(): Map<String, String>? = finAppConfig.componentClassNames

    /** Sends the service script the event [event] with [params]. */
    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: android.webkit.ValueCallback<String>?) =
        appService?.sendToServiceJSBridge(event, params, viewId, callback)

    fun isRelaunch(): Boolean = pageManager?.isRelaunch() == true

    private val appletContext = AppletContext()

    /** What the runtime knows of the running applet beyond its info (its domains' checker). */
    fun getAppletContext(): AppletContext = appletContext

    private var synced = false
    private val waitingForFiles = mutableListOf<() -> Unit>()

    /** Hears the host's app config once the applet's files are in place and it read them. */
    interface ConfigCallback {
        fun onConfigLoaded(config: AppConfig)
    }

    fun addConfigCallback(callback: ConfigCallback) = whenSynced { callback.onConfigLoaded(getAppConfig()) }

    /** Runs [action] once the applet's files are in place (at once when they are). */
    fun whenSynced(action: () -> Unit) = if (synced) action() else { waitingForFiles.add(action); Unit }

    /** The applet's files are in place (its sync succeeded): its config is read, and what waited for them runs. */
    fun onAppSynced() {
        synced = true
        getAppConfig().load(activity)
        waitingForFiles.toList().also { waitingForFiles.clear() }.forEach { it() }
    }

    /** The loader is about to create the applet (its routers and service). */
    open fun beforeAppCreate() = FLog.d("Host", "creating ${finAppInfo.appId}")

    /** The loader made the applet's routers and service. */
    open fun afterAppCreate() = FLog.d("Host", "created ${finAppInfo.appId}'s routers and service")

    /** The loader created the applet and bound it to this host. */
    open fun onAppCreated() = FLog.d("Host", "created ${finAppInfo.appId}")

    /** A native game's runtime starts, once the game's files are in place. */
    fun startNativeGame() = whenSynced { finGameManager?.startGame() }

    /** The applet starts anew on its start's page. */
    fun restart() = restartApp(null, finAppInfo.startParams?.pageURL, finAppInfo.startParams?.launchParams)

    /** A new start of the applet that runs here takes it over: its info is taken and its screen comes to the front. */
    open fun reuse(info: FinAppInfo) {
        updateAppInfo(info, false)
        moveTaskToFront()
    }

    override fun onStart() = loader.onStart()
    override fun onResume() = loader.onResume()
    override fun onPause() = loader.onPause()
    override fun onStop() = loader.onStop()
    override fun onDestroy() {
        loader.onDestroy()
        super.onDestroy()
    }

    /**
     * The applet was created with its API routers and its service: once the applet's files are in
     * place, the service's script starts, and the first page (the start's page, else the applet's
     * entry page) opens.
     */
    open fun bindManagers(apiContext: ApiContext, apisManager: ApisManager, appService: AppService) {
        this.apisManager = apisManager
        this.appService = appService
        whenSynced { launch(apiContext, appService) }
    }

    private fun launch(apiContext: ApiContext, appService: AppService) {
        val config = getAppConfig()
        stateManager.moveTo(FinAppletServiceStartState(this))
        appService.start(config.getFrameworkDir(activity), config.getMiniAppSourceDir(activity))
        stateManager.moveTo(FinAppletServiceLoadState(this))
        val pages = PageManager(this, apiContext, appService)
        pageManager = pages
        stateManager.moveTo(FinAppletPageLoadState(this))
        val start = finAppInfo.startParams
        val path = start?.pageURL?.takeIf { it.isNotBlank() } ?: config.rootPath
        pages.launch(path + (start?.launchParams?.takeIf { it.isNotBlank() && !path.contains("?") }?.let { "?$it" } ?: ""))
        activity.window.decorView.addOnLayoutChangeListener(PageChangeListener(this))
        eventRecorder.recordAppletStart(
            finAppInfo.appId.orEmpty(), finAppInfo.appVersion.orEmpty(), serverConfig().apiServer,
            System.currentTimeMillis() - getFinContext().appOpenTime, "appLaunch", path, start?.launchParams.orEmpty(), System.currentTimeMillis()
        )
    }

    fun pageManager(): PageManager? = pageManager

    fun serverConfig(): FinStoreConfig = getFinStoreConfig()

    /** The applet closes (its screen goes): its close is recorded with how long it was open and the page it was on. */
    fun recordAppletClose() {
        if (pageManager != null) loader.recordAppletCloseEvent()
    }

    @get:JvmName("isPreloadValue")
    val isPreload: Boolean get() = isPreload()

    /** The page that shows (the top one), for callers that read it as a property or by this name. */
    @get:JvmName("currentPageValue")
    val currentPage: BasePageView? get() = getCurrentPage()

    fun currentPage(): BasePageView? = getCurrentPage()

    /** The applet's running pages, once the applet was created. */
    val runtime: PageManager? get() = pageManager

    fun pageContainer(): PageManager? = pageManager

    /** Runs [action] on the page of web view [webviewId], when it is open. */
    fun invokeOnPage(webviewId: Int, action: (BasePageView) -> Unit) {
        pageManager?.getPage(webviewId)?.let(action)
    }

    fun invokeOnPageCore(webviewId: Int, action: (com.syvonix.lib.applet.page.PageCore) -> Unit) {
        pageManager?.getPageCore(webviewId)?.let(action)
    }

    /**
     * The applet starts anew on its page [path] with [query] ([info] as its info when given): its
     * pages close, and its service and first page start again.
     */
    open fun restartApp(info: FinAppInfo?, path: String?, query: String?) {
        if (info != null) finAppInfo = info
        val start = finAppInfo.startParams
        finAppInfo.startParams = FinAppInfo.StartParams(path, query, start?.scene, start?.referrerInfo)
        pageManager?.pages()?.forEach { rootLayout().removeView(it) }
        pageManager?.onDestroy()
        appService?.webView?.destroy()
        // The loader creates the applet again (its routers and service); its files are in place.
        loader.isAppCreated = false
        loader.onAppletReady(null)
    }

    /** The API [event], called by the applet's service or (with [fromPage]) by one of its pages. */
    fun invokeApi(event: String?, params: String?, fromPage: Boolean, callback: ICallback?) {
        val apis = apisManager
        if (event == null || callback == null || apis == null) {
            FLog.w("Host", "invokeApi $event dropped (from page: $fromPage, created: ${apis != null})")
            return
        }
        apis.invoke(event, params, callback)
    }

    /** Runs [action] with the host app's applet handler, reached in its process (the call [name]). */
    fun callMainProcess(name: String, action: (com.syvonix.lib.applet.ipc.AppletHandlerProxy) -> Unit) =
        invokeAidlServerApi(name) { action(com.syvonix.lib.applet.ipc.AppletHandlerProxy(this)); null }

    /** The sync API [event], called by the applet's service: its answer's JSON text. */
    fun invokeApiSync(event: String, params: String?): String? = apisManager?.invokeSync(event, params)

    /** The service's script has started. */
    open fun onAppServiceReady() = loader.onServiceReady()

    /** The page [path]'s DOM is ready. */
    open fun onDomReady(path: String) {
        FLog.d("Host", "onDomReady $path")
    }

    /** The applet's loading page goes (the applet shows). */
    abstract fun onLoadingComplete()
}
