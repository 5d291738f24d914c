/*
 * Drives one applet inside a host screen, from choosing how to load it to tearing it down.
 * onCreate picks a loading route from the local flags or the app type. Later callbacks such as
 * onAppletReady or onFrameworkLoadSuccess run initialize, which builds the API managers and
 * service, syncs packages and binds everything to the host. Until createApp sets isAppCreated,
 * runWhenAppCreated drops lifecycle, result and bridge calls. Script messages go through
 * sendToServiceJSBridge, which routes them by app kind and watches DOM events to record cold
 * start. Load events feed both an event log and performance traces.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.cache.PrivacySettingStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.http.client.ApiCallback
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.WebGameManager
import com.syvonix.lib.applet.main.event.FinAppletEventManager
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.IFinAppletStateManager
import com.syvonix.lib.applet.main.state.failure.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.buildNetworkJson
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.isNetworkConnected
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.ignoreNull
import com.syvonix.lib.applet.modules.ext.isActivityDestroyed
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.parseQuery
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.toPagePath
import com.syvonix.lib.applet.modules.ext.toReportPath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.component.GameCallback
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.j2v8.isJ2v8Ready
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.sync.FinAppSyncer
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.webview.WebViewHelper
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Most config getters below read from the host on every access, so they follow whatever the host
 * returns at that moment.
 */
class AppletLoader(private val host: Host) : IAppletLoader {

    private val appConfig: AppConfig
        get() = host.appConfig

    private val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    private val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    private val storeConfig: FinStoreConfig
        get() = host.getFinStoreConfig()

    private val frameworkVersion: String
        get() = finAppInfo.frameworkVersion

    /**
     * Looked up from the application on each access, so the loader keeps no store reference of its
     * own.
     */
    private val storeManager: StoreManager
        get() = StoreManager.getInstance(activity.application)

    private val pageManager
        get() = host.getPageManager()

    /**
     * Assigned only in createApp, so reading it earlier throws; every use outside createApp sits
     * inside runWhenAppCreated.
     */
    override lateinit var apisManager: ApisManager

    /**
     * Set in createApp only for applets and components, so it stays null for games and offline
     * web, and every call on it is null-safe.
     */
    private var pageLoader: ApiContext? = null

    /**
     * Records that an audio interruption begin was sent on background, so the next foreground
     * sends exactly one matching end and repeated stops send no second begin.
     */
    private var audioInterrupted = false

    /**
     * Created in createApp for every kind except offline web, which never assigns it.
     */
    override lateinit var appService: AppService
        private set

    /**
     * Gate for sendToServiceJSBridge. Non-game apps set it as soon as the service is built; games
     * set it only once createApp has bound the game.
     */
    override var isServiceInitialized: Boolean = false

    /**
     * Set at the start of createApp. It stops initialize from creating twice and lets
     * runWhenAppCreated run actions instead of dropping them.
     */
    override var isAppCreated: Boolean = false

    /**
     * Set only on reuseIfPossible's non-local reuse path.
     */
    override var isAppReady: Boolean = false

    // onServiceReadyDone params held back until the service can receive them
    private var pendingServiceParams: String? = null

    /**
     * Set by onServiceStart; if onServiceReady arrives without it, onServiceReady marks the page
     * ready itself.
     */
    private var serviceStarted = false

    /**
     * Limits the remote privacy setting request to at most one per loader.
     */
    private var privacyRequested = false

    /**
     * Captured once at construction, unlike the config getters above.
     */
    private val activity = host.activity

    /**
     * Forwards load-entry events into recordLoadEvent, so each load step reaches both the event
     * log and the performance traces.
     */
    override val finAppletEventCallback: IFinAppletEventCallback by lazy {
        object : IFinAppletEventCallback {
            override fun onEvent(event: String, updateState: Boolean, extra: Map<String, Any?>?) {
                this@AppletLoader.recordLoadEvent(event, updateState = updateState, extra = extra)
            }
        }
    }

    /**
     * Built on first use in onCreate and given the event callback above, so its load steps are
     * recorded by this loader.
     */
    val finAppletLoadEntry: IFinAppletLoadEntry by lazy {
        FinAppletLoadEntry(activity, host, finAppletEventCallback)
    }

    val finAppletEventManager: FinAppletEventManager by lazy { FinAppletEventManager() }

    override val finAppletStateManager: IFinAppletStateManager by lazy { host.stateManager }

    private val finContext: FinContext = host.getFinContext()

    val appletUpdateManager: AppletUpdateManager by lazy { AppletUpdateManager(host) }

    override val finAppDownloader: FinAppDownloader by lazy {
        FinAppDownloader(activity.application, finAppConfig, storeConfig)
    }

    /**
     * Last reported connectivity; checkWeakNetwork compares against it so that only changes are
     * sent.
     */
    private var networkConnected = isNetworkConnected(activity)

    /**
     * The three local flags are checked before appType, so a local applet never reaches the when
     * whatever its type. Local asset and local applets show host loading content first; local
     * interface applets do not. An unlisted appType, such as "beta", throws.
     */
    override fun onCreate() {
        FLog.d(TAG, "onCreate appType=${finAppInfo.appType}")
        if (finAppInfo.isLocalAssetsApplet) {
            FLog.d(TAG, "onCreate isLocalAssetsApplet")
            // 添加宿主提供的自定义加载）loading界面
            showCustomLoadingContent()
            finAppletLoadEntry.loadLocalAssetsApplet()
            return
        }
        if (finAppInfo.isLocalApplet) {
            FLog.d(TAG, "onCreate isLocalApplet")
            // 添加宿主提供的自定义加载）loading界面
            showCustomLoadingContent()
            finAppletLoadEntry.loadLocalApplet()
            return
        }
        if (finAppInfo.isLocalInterfaceApplet) {
            finAppletLoadEntry.loadLocalInterfaceApplet()
            return
        }
        when (finAppInfo.appType) {
            "review" -> finAppletLoadEntry.loadReviewApplet()
            "development" -> finAppletLoadEntry.loadDevelopmentApplet()
            "trial" -> finAppletLoadEntry.loadTrialApplet()
            "release" -> finAppletLoadEntry.loadReleaseApplet()
            "temporary" -> finAppletLoadEntry.loadTemporaryApplet()
            "remoteDebug" -> finAppletLoadEntry.loadRemoteDebugApplet()
            else -> throw IllegalArgumentException("Unknown appType=${finAppInfo.appType}")
        }
    }

    /**
     * A remote debug session is closed even if the app was never created. Managers are destroyed
     * only after creation, and the state manager is always destroyed.
     */
    override fun onDestroy() {
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.close()
        }

        runWhenAppCreated({ loader ->
            loader.apisManager.onDestroy()
            pageLoader?.onDestroy()
            pageManager?.onDestroy()
        })
        finAppletStateManager.onDestroy()
    }

    /**
     * Posted so the state check runs after the current main-thread work; a failed load never
     * announces foreground.
     */
    override fun onStart() {
        MainHandler.get().post {
            if (finAppletStateManager.getCurrentState() !is FailureState) {
                notifyAppEnterForeground()
            }
        }
    }

    /**
     * Skipped entirely in a failure state; otherwise media resumes before the APIs and the page
     * loader.
     */
    override fun onResume() {
        if (finAppletStateManager.getCurrentState() is FailureState) return
        runWhenAppCreated({ loader ->
            pageManager?.getMediaManager()?.onResume()
            loader.apisManager.onResume()
            pageLoader?.onResume()
        })
    }

    /**
     * Unlike onResume, pause is forwarded even in a failure state, as long as the app was created.
     */
    override fun onPause() {
        runWhenAppCreated({ loader ->
            loader.apisManager.onPause()
            pageLoader?.onPause()
        })
    }

    /**
     * Only a FinAppHomeActivity with a registered loading callback that accepts this applet gets
     * host content, posted to the UI thread.
     */
    private fun showCustomLoadingContent() {
        if (activity !is FinAppHomeActivity) return
        val callback = FinAppProcessClient.appletLoadingCallback ?: return
        if (callback.shouldShowCustomContent(finAppInfo)) {
            activity.runOnUiThread {
                callback.showCustomContent(
                    finAppInfo,
                    activity,
                    FinAppProcessClient.AppletCustomContentHandler()
                )
            }
        }
    }

    /**
     * Games send an empty JSON object and other apps send the current page info. When dispatch is
     * allowed, appOpenTime is stamped even if the app is not yet created and nothing was sent.
     */
    private fun notifyAppEnterForeground() {
        if (!shouldDispatchLifecycle()) return
        val param = if (finAppInfo.isGame) {
            JSONObject().toString()
        } else {
            gSon.toJson(buildPageInfo())
        }
        runWhenAppCreated({ loader ->
            loader.sendToServiceJSBridge(
                "onAppEnterForeground",
                param,
                pageManager?.getCurrentPageId()
            )
            if (audioInterrupted) {
                loader.sendToServiceJSBridge(
                    "onAudioInterruptionEnd",
                    JSONObject().toString(),
                    pageManager?.getCurrentPageId()
                )
                audioInterrupted = false
            }
        })
        finContext.appOpenTime = System.currentTimeMillis()
    }

    /**
     * Sends background with mode hang, then begins an audio interruption unless one is already
     * open, so repeated stops send it once.
     */
    private fun notifyAppEnterBackground() {
        if (!shouldDispatchLifecycle()) return
        runWhenAppCreated({ loader ->
            loader.sendToServiceJSBridge(
                "onAppEnterBackground",
                """{"mode":"hang"}""",
                pageManager?.getCurrentPageId()
            )
            if (!audioInterrupted) {
                loader.sendToServiceJSBridge(
                    "onAudioInterruptionBegin",
                    """{"mode":"hang"}""",
                    pageManager?.getCurrentPageId()
                )
                audioInterrupted = true
            }
        })
    }

    override fun onStop() {
        notifyAppEnterBackground()
    }

    /**
     * Results fan out to the APIs, the page loader and the page manager, and only after creation.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback?
    ) {
        runWhenAppCreated({ loader ->
            loader.apisManager.onActivityResult(requestCode, resultCode, intent)
            pageLoader?.onActivityResult(requestCode, resultCode, intent)
            pageManager?.onActivityResult(requestCode, resultCode, intent)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        runWhenAppCreated({ loader ->
            loader.apisManager.onNewIntent(intent)
            pageLoader?.onNewIntent(intent)
        })
    }

    /**
     * Dropped with a warning while the service is not initialized, except for offline web, which
     * sends to its page's web view. Games send with view id 0 to the native or web game manager;
     * all others send to the app service with the given view id.
     */
    override fun sendToServiceJSBridge(
        event: String?,
        params: String?,
        viewId: Int?,
        valueCallback: ValueCallback<String>?
    ) {
        if (!isServiceInitialized && !finAppInfo.isOfflineWeb) {
            FLog.w(TAG, "sendToServiceJSBridge, service not initialized, return event:$event params:$params viewId:$viewId")
            return
        }
        runWhenAppCreated({ loader ->
            FLog.d(TAG, "sendToServiceJSBridge event:$event params:$params viewId:$viewId")
            if (finAppInfo.isOfflineWeb) {
                (host as AppHost).getOfflineWebPage()?.getWebViewContainer()?.webView
                    ?.sendToWebJSBridge(event, params, viewId, valueCallback)
            } else if (finAppInfo.isGame) {
                if (finAppInfo.isNativeGameType) {
                    host.finGameManager?.sendToServiceJSBridge(event, params, 0, valueCallback)
                } else {
                    WebGameManager.get(activity as FinAppHomeActivity)
                        .sendToServiceJSBridge(event, params, 0, valueCallback)
                }
            } else {
                loader.appService.sendToServiceJSBridge(event, params, viewId, valueCallback)
            }
            // After routing, two events are also handled locally: a page event whose data names
            // __DOMReady, and DOMContentLoaded.
            when (event) {
                "custom_event_PAGE_EVENT" -> {
                    if (!params.isNullOrBlank()) {
                        // Params that are not a JSON object make JSONObject throw here.
                        val data = JSONObject(params).optJSONObject("data")
                        if ("__DOMReady" == data?.optString("eventName") && viewId != null) {
                            val pageCore = pageManager?.getPageCore(viewId)
                            if (pageCore != null) {
                                pageCore.pageWebView.setDomReady(true)
                                pageCore.onDomReady()
                                // After 200 ms, the page path decides whether a static web view is
                                // preloaded, and then the host is told the DOM is ready for that
                                // path.
                                MainHandler.get().postDelayed({
                                    val path = pageCore.path
                                    if (appConfig.getHandleWebViewPreload(path) == "static") {
                                        finContext.webViewManager.preloadWebView(finAppInfo, "static")
                                    }
                                    host.onDomReady(path)
                                }, 200L)
                            }
                        }
                    }
                }
                "DOMContentLoaded" -> {
                    FLog.d(TAG, "DOMContentLoaded")
                    // Runs only while isAppLaunchDurationRecorded is false. The root path is the
                    // start page URL, or appConfig.rootPath if there are no start params or the
                    // URL is blank. A leading slash is removed, so "/pages/index" becomes
                    // "pages/index", which the page path "pages/index.html" contains, and cold
                    // start is reported.
                    if (!finContext.isAppLaunchDurationRecorded && viewId != null) {
                        val page = pageManager?.getPage(viewId)
                        if (page != null) {
                            val startParams = finContext.startParams
                            var rootPath: String
                            if (startParams == null) {
                                rootPath = appConfig.rootPath
                            } else {
                                rootPath = startParams.pageURL.ignoreNull()
                                if (rootPath.isBlank()) {
                                    rootPath = appConfig.rootPath
                                }
                            }
                            if (rootPath.startsWith("/")) {
                                rootPath = rootPath.substring(1)
                            }
                            val pagePath = page.pageCore.path
                            if (pagePath.contains(rootPath)) {
                                loader.finAppletStateManager.onPageLoaded("cold_start", pagePath)
                            }
                        }
                    }
                }
            }
        }, {
            // Reached when the app is not yet created; the event is logged and lost.
            FLog.w(TAG, "sendToServiceJSBridge, applet not created, event:$event params:$params viewId:$viewId")
        })
    }

    /**
     * If onServiceStart never ran, the page is marked ready here. Params held back by
     * sendServiceReadyDone are then flushed before the pages learn the service is ready.
     */
    override fun onServiceReady() {
        FLog.d(TAG, "onServiceReady()")
        if (!serviceStarted) {
            setPageReady()
        }

        sendServiceReadyDone(pendingServiceParams, true)
        pageManager?.onServiceReady()
    }

    override fun onServiceStart() {
        FLog.d(TAG, "onServiceStart()")
        serviceStarted = true
        setPageReady()
    }

    /**
     * With isPending true, this only flushes held params and clears them. Otherwise it sends now
     * if the service is ready, or stores the params (default "{}"), replacing any held value.
     * Non-pending calls need appService to exist.
     */
    override fun sendServiceReadyDone(params: String?, isPending: Boolean) {
        if (isPending) {
            val pending = pendingServiceParams
            if (pending != null) {
                sendToServiceJSBridge("onServiceReadyDone", pending, 0)
                pendingServiceParams = null
            }
        } else if (appService.isReady()) {
            sendToServiceJSBridge("onServiceReadyDone", params ?: "{}", 0)
        } else {
            pendingServiceParams = params ?: "{}"
        }
    }

    /**
     * Passes false to the state manager's service state update.
     */
    private fun setPageReady() {
        finAppletStateManager.updateServiceState(false)
    }

    /**
     * Runs initialize on the UI thread; the applet record is later used to update local storage.
     */
    override fun onAppletReady(applet: FinApplet?) {
        activity.runOnUiThread {
            initialize(applet)
        }
    }

    /**
     * Returns early if the app is created or the activity is gone. c1 repeats the check because it
     * may run later from an idle handler. After creation, c1 replays onStart and onResume if the
     * host lifecycle has already passed those states, since those calls were dropped before
     * creation.
     */
    private fun initialize(applet: FinApplet? = null) {
        if (isAppCreated || activity.isActivityDestroyed()) {
            return
        }
        val c1 = c1@{
            if (isAppCreated || activity.isActivityDestroyed()) {
                return@c1
            }
            createApp(applet)

            if (host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                onStart()
            }
            if (host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                onResume()
            }
        }
        // On older systems with TBS in use, creation waits until the main thread is idle
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            && !isJ2v8Ready(activity, finContext.packageManager.hasSubpackages())
            && WebViewHelper.shouldUseTbs(activity, finAppConfig.isDisableTbs, finAppInfo.isDisableTbs)
        ) {
            // The handler returns false, so it runs once and is removed; a finishing or destroyed
            // activity skips creation.
            Looper.myQueue().addIdleHandler IdleHandler@{
                if (!activity.isFinishing && !activity.isDestroyed) {
                    c1()
                }
                return@IdleHandler false
            }
        } else {
            c1()
        }
    }

    /**
     * Order matters. isAppCreated is set first so initialize cannot run twice. The APIs, page
     * loader and service exist before syncApp starts. Binding to the host happens only after
     * afterAppCreate.
     */
    private fun createApp(applet: FinApplet?) {
        FLog.d(TAG, "onCreate")
        isAppCreated = true
        host.beforeAppCreate()
        apisManager = ApisManager(host, this, storeConfig)
        apisManager.init()
        if (finAppInfo.isApplet || finAppInfo.isComponent) {
            val apiContext = ApiContext(host, this, storeConfig)
            pageLoader = apiContext
            apiContext.init()
        }
        if (finAppInfo.isGame) {
            if (finAppInfo.isNativeGameType) {
                host.finGameManager?.init()
            } else {
                WebGameManager.get(activity as FinAppHomeActivity).start()
            }
        }
        // Offline web gets no app service; games build one but leave isServiceInitialized false
        // until they are bound below.
        if (!finAppInfo.isOfflineWeb) {
            appService = AppService(host)
            if (!finAppInfo.isGame) {
                isServiceInitialized = true
            }
        }
        finContext.setDomainCrts()
        syncApp(applet)
        if (host is AppHost) {
            host.prepareAppHost()
        }
        host.afterAppCreate()
        // Binding depends on the kind. Offline web binds only the APIs. Native games start and
        // mark the service initialized. Web games bind the service and APIs only on an AppHost.
        // All other apps bind the page loader, APIs and service, which needs pageLoader set above.
        if (finAppInfo.isOfflineWeb) {
            if (host is AppHost) {
                host.bindOfflineWeb(apisManager)
            }
        } else if (finAppInfo.isGame) {
            if (finAppInfo.isNativeGameType) {
                host.startNativeGame()
                isServiceInitialized = true
            } else if (host is AppHost) {
                host.bindGame(appService, apisManager)
                isServiceInitialized = true
            }
        } else {
            host.bindManagers(pageLoader!!, apisManager, appService)
        }
        // A remote-debug build joins its debug session (the channel and relays its store info names).
        if (finAppInfo.appType == "remoteDebug") RemoteDebugManager.connect(activity, host, finAppInfo.info?.get("channelId") as String?, (finAppInfo.info?.get("serverUrls") as List<*>?)?.map { it.toString() })
        host.onAppCreated()
    }

    /**
     * Syncs the applet, then loads packages by kind. Loading completes through hideLoading or the
     * offline web page. Release usage is recorded either inside updateLocalApplet or directly when
     * there are no subpackages.
     */
    private fun syncApp(applet: FinApplet?) {
        FLog.d(TAG, "sync app")
        // Acts only with a record and subpackages, and not once the activity is destroyed. A
        // custom avatar or title overrides the record before it is saved and usage is recorded.
        fun updateLocalApplet() {
            if (activity.isActivityDestroyed()) {
                return
            }
            if (applet != null && finContext.packageManager.hasSubpackages()) {
                if (finAppInfo.customAppAvatar.hasText()) {
                    applet.icon = finAppInfo.customAppAvatar
                }
                if (finAppInfo.customAppTitle.hasText()) {
                    applet.name = finAppInfo.customAppTitle
                }
                storeManager.appletStore.saveAndMarkUsed(applet)
                recordAppletUsed()
            }
        }

        // When host custom content is shown, loading is not marked complete here.
        fun hideLoading() {
            val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
            if (appletLoadingCallback == null || !appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                finAppletStateManager.onLoadingComplete()
            }
        }

        FinAppSyncer().syncApp(host, object : FinSimpleCallback<Any?>() {
            // Sync errors become a failure with an empty title and the error text or its default.
            override fun onError(code: Int, error: String?) {
                finAppletStateManager.onFailure(Error(code, "", error.orDefault()), false)
            }

            override fun onProgress(status: Int, info: String?) {
                FLog.d(TAG, "syncApp onProgress")
                // Status 103 starts and 104 ends the unzip trace. For 104, info is read as the
                // package size, so "2048" becomes 2048L.
                if (status == 103) {
                    recordLoadEvent("unzip_applet_start", updateState = true)
                } else if (status == 104) {
                    recordLoadEvent(
                        "unzip_applet_done",
                        updateState = true,
                        extra = mapOf("packageSize" to info?.toLong())
                    )
                }
            }

            override fun onSuccess(result: Any?) {
                val hasSubpackages = finContext.packageManager.hasSubpackages()
                // Offline web with subpackages loads only the first package and then opens the
                // page on the UI thread. Without subpackages it opens at once and records usage.
                // Either way the framework check below is skipped.
                if (finAppInfo.isOfflineWeb) {
                    if (hasSubpackages) {
                        finContext.packageManager.loadPackage(
                            finAppInfo.packages[0],
                            object : FinSimpleCallback<Package>() {
                                override fun onSuccess(result: Package?) {
                                    activity.runOnUiThread {
                                        if (activity.isActivityDestroyed()) {
                                            return@runOnUiThread
                                        }
                                        (host as AppHost).loadOfflineWeb()
                                    }
                                    updateLocalApplet()
                                }

                                override fun onError(code: Int, error: String?) {
                                    if (activity.isActivityDestroyed()) {
                                        return
                                    }
                                    finAppletStateManager.onFailure(Error(code, "", error.ignoreNull()), false)
                                }
                            })
                    } else {
                        (host as AppHost).loadOfflineWeb()
                        recordAppletUsed()
                    }
                    return
                }
                // Other kinds need the framework for frameworkVersion on disk; without it the load
                // fails with code 13009 and the framework message.
                if (StorageUtil.isFrameworkExists(activity, storeConfig.storeName, frameworkVersion)) {
                    // Games load all packages before loading completes. A component host with a
                    // GameCallback also receives success, error and progress.
                    if (finAppInfo.isGame) {
                        finContext.packageManager.loadPackages(object : FinSimpleCallback<List<Package>>() {
                            override fun onSuccess(result: List<Package>?) {
                                updateLocalApplet()
                                hideLoading()
                                if (host is ComponentHost && host.getComponentCallback() is GameCallback) {
                                    (host.getComponentCallback() as GameCallback).onGameDownloadSuccess()
                                }
                            }

                            override fun onError(code: Int, error: String?) {
                                val unzipFailed = activity.getString(R.string.fin_applet_unzip_failed)
                                val message = unzipFailed.replaceAppletText(finAppConfig.appletText)
                                // The error text is used when present; otherwise the unzip-failed
                                // string with the applet wording filled in.
                                finAppletStateManager.onFailure(Error(code, "", error ?: message), false)
                                if (host is ComponentHost && host.getComponentCallback() is GameCallback) {
                                    (host.getComponentCallback() as GameCallback).onGameDownloadError(code, error)
                                }
                            }

                            // Progress info is read as JSON with totalLen and writtenLen; info
                            // that is not JSON is skipped after printing the trace.
                            override fun onProgress(status: Int, info: String?) {
                                if (host is ComponentHost && host.getComponentCallback() is GameCallback) {
                                    val callback = host.getComponentCallback()
                                    val progress = try {
                                        JSONObject(info)
                                    } catch (e: Throwable) {
                                        e.printStackTrace()
                                        return
                                    }
                                    val totalLen = progress.getInt("totalLen")
                                    val writtenLen = progress.getInt("writtenLen")
                                    (callback as GameCallback).onGameDownloadProgress(totalLen, writtenLen)
                                }
                            }
                        })
                    } else {
                        // Non-game applets mark loading complete without waiting for subpackages;
                        // only the local record update waits for them.
                        if (hasSubpackages) {
                            finContext.packageManager.loadPackages(object : FinSimpleCallback<List<Package>>() {
                                override fun onSuccess(result: List<Package>?) {
                                    updateLocalApplet()
                                }
                            })
                        }
                        hideLoading()
                        // With subpackages, usage is recorded by updateLocalApplet instead, so it
                        // is never counted twice.
                        if (!hasSubpackages) {
                            recordAppletUsed()
                        }
                    }
                } else {
                    val message = activity.getString(R.string.fin_applet_framework_load_failed)
                    finAppletStateManager.onFailure(Error(13009, "", message), false)
                }
            }
        })
    }

    override fun restartHost() {
        host.restart()
    }

    /**
     * Hands the launch to the update manager on the UI thread.
     */
    override fun onLaunchCalled() {
        FLog.d(TAG, "onLaunchCalled()")
        activity.runOnUiThread {
            appletUpdateManager.onLaunchCalled()
        }
    }

    /**
     * One timestamp fills two of the close fields, and the open time is the one stamped by the
     * last foreground. The path is taken from the current page, if any.
     */
    override fun recordAppletCloseEvent() {
        val currentTimeMillis = System.currentTimeMillis()
        eventRecorder.recordAppletClose(
            finAppInfo.appId.ignoreNull(),
            finAppInfo.appVersion.ignoreNull(),
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion.ignoreNull(),
            finAppInfo.groupId.ignoreNull(),
            storeConfig.apiServer,
            currentTimeMillis,
            finContext.appOpenTime,
            currentTimeMillis,
            host.getCurrentPage()?.pageCore?.path.toPagePath().toReportPath()
        )
    }

    /**
     * Both this and dispatchToPages forward only to the page manager, and do nothing without one.
     */
    override fun notifyPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.notifyPages(event, params, viewIds)
    }

    override fun dispatchToPages(event: String?, params: String?, viewIds: IntArray?, callback: ValueCallback<String>?) {
        pageManager?.dispatchToPages(event, params, viewIds)
    }

    /**
     * Tells the update manager first, then runs initialize, which returns at once if the app is
     * already created.
     */
    override fun onFrameworkLoadSuccess(hasDownloadedFramework: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.onFrameworkLoaded(hasDownloadedFramework, true)
            initialize()
        }
    }

    override fun onFrameworkLoadFailure(
        hasDownloadedFramework: Boolean,
        errorCode: Int,
        title: String,
        message: String
    ) {
        // A failure is raised only when no framework was downloaded earlier, with a blank message
        // replaced by the download-failed string. The update manager is told in both cases.
        if (!hasDownloadedFramework) {
            val stateManager = finAppletStateManager
            var errorMessage = message
            if (errorMessage.isBlank()) {
                errorMessage = activity.getString(R.string.fin_applet_service_exception_download_failed)
            }
            stateManager.onFailure(Error(errorCode, title, errorMessage), false)
        }
        activity.runOnUiThread {
            appletUpdateManager.onFrameworkLoaded(hasDownloadedFramework, false)
        }
    }

    override fun invokeApi(event: String?, params: String?, callback: ICallback?) {
        host.invokeApi(event, params, false, callback)
    }

    /**
     * Reuse needs the current app to be offline web, loaded or launched. Local asset and local
     * applets reuse only when version and type match. Other apps need the same type. Temporary,
     * remote debug and review apps also need the same sequence, and trial and development the same
     * code id, unless the app is a local interface applet.
     */
    override fun reuseIfPossible(appInfo: FinAppInfo): Boolean {
        val currentAppInfo = host.finAppInfo
        if (!currentAppInfo.isOfflineWeb && !finAppletStateManager.isLoaded() && !finAppletStateManager.isLaunched()) {
            return false
        }
        val reuse = {
            host.reuse(appInfo)
        }
        if (!appInfo.isLocalAssetsApplet && !appInfo.isLocalApplet) {
            val appType = appInfo.appType
            if (appType != currentAppInfo.appType) {
                return false
            }
            if (!appInfo.isLocalInterfaceApplet) {
                if ((appInfo.appType == FinAppletType.TEMPORARY.value
                            || appInfo.appType == FinAppletType.REMOTE_DEBUG.value
                            || appInfo.appType == FinAppletType.REVIEW.value)
                    && appInfo.sequence != currentAppInfo.sequence
                ) {
                    return false
                }
                if ((appInfo.appType == FinAppletType.TRIAL.value
                            || appInfo.appType == FinAppletType.DEVELOPMENT.value)
                    && appInfo.codeId != currentAppInfo.codeId
                ) {
                    return false
                }
            }
            // A stored record must match the current version, type and md5: a record at 1.2.0
            // while the current info says 1.3.0 blocks reuse, and no record allows it.
            val applet = finAppDownloader.getLocalApplet(currentAppInfo.appId, appType)
            if (applet != null && (currentAppInfo.appVersion != applet.version
                        || currentAppInfo.appType != applet.appletType
                        || currentAppInfo.md5 != applet.fileMd5)
            ) {
                return false
            }
            reuse()
            isAppReady = true
            return true
        }
        if (appInfo.appVersion == currentAppInfo.appVersion && appInfo.appType == currentAppInfo.appType) {
            reuse()
            return true
        }
        return false
    }

    /**
     * Runs the action synchronously with this loader once created; otherwise it runs the optional
     * fallback or does nothing. Nothing is queued for later.
     */
    override fun runWhenAppCreated(action: (IAppletLoader) -> Unit, onNotCreated: (() -> Unit)?) {
        if (isAppCreated) {
            action(this)
        } else if (onNotCreated != null) {
            onNotCreated()
        }
    }

    /**
     * Checks for a weak network first, then sends the raw status tagged with the current page id.
     */
    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String?) {
        checkWeakNetwork()
        val status = JsonObject()
        status.addProperty("isConnected", isConnected)
        status.addProperty("networkType", networkType)
        sendToServiceJSBridge("onNetworkStatusChange", status.toString(), pageManager?.getCurrentPageId())
    }

    /**
     * Starts the privacy setting request before telling the update manager on the UI thread.
     */
    override fun onGetAppletInfoSuccess(hasDownloadedApplet: Boolean, success: Boolean) {
        requestPrivacySetting()
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoLoaded(hasDownloadedApplet, success)
        }
    }

    override fun onGetAppletInfoFailure(
        hasDownloadedApplet: Boolean,
        errorCode: Int,
        title: String,
        message: String
    ) {
        FLog.d(
            TAG,
            "onGetAppletInfoFailure errorCode=$errorCode title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet"
        )
        // Passes on whether an applet was downloaded earlier, together with the error.
        finAppletStateManager.onFailure(Error(errorCode, title, message), hasDownloadedApplet)
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoLoaded(hasDownloadedApplet, false)
        }
    }

    /**
     * extraData is parsed as a JSON object, defaulting to "{}". fromAppId is saved and restored
     * around the change. Missing start params are created holding only the referrer info.
     */
    override fun setReferrerInfo(appId: String?, extraData: String?) {
        val fromAppId = finAppInfo.fromAppId
        val referrerInfo = JsonObject()
        referrerInfo.addProperty("appId", appId)
        referrerInfo.add("extraData", gSon.fromJson(extraData ?: "{}", JsonObject::class.java))
        if (finAppInfo.startParams != null) {
            finAppInfo.startParams?.referrerInfo = referrerInfo
        } else {
            finAppInfo.startParams = FinAppInfo.StartParams(null, null, null, referrerInfo)
        }
        finAppInfo.fromAppId = fromAppId
    }

    /**
     * Each event is logged per app or, with a package name, per package, then mapped to a trace
     * start or end. Events without a mapping are only logged.
     */
    override fun recordLoadEvent(
        event: String,
        packageName: String?,
        timestamp: Long,
        updateState: Boolean,
        extra: Map<String, Any?>?
    ) {
        if (packageName == null) {
            finAppletEventManager.recordEvent(finAppInfo.appId, event, timestamp)
        } else {
            finAppletEventManager.recordPackageEvent(finAppInfo.appId, packageName, event, timestamp)
        }
        val performanceManager: IAppletPerformanceManager = finContext.performanceManager
        // packageSize in extra is cast to Long, so callers must put a Long or null there.
        val packageSize = extra?.get("packageSize") as Long?
        when (event) {
            "start" -> performanceManager.traceEventStart(
                Performance("navigation", "appLaunch", startTime = timestamp)
            )
            "success" -> performanceManager.traceEventEnd(
                Performance("navigation", "appLaunch", startTime = timestamp)
            )
            "get_applet_info_start" -> performanceManager.traceEventStart(
                Performance("navigation", "appInfo", startTime = timestamp)
            )
            "get_applet_info_done" -> performanceManager.traceEventEnd(
                Performance("navigation", "appInfo", startTime = timestamp)
            )
            "get_framework_info_start" -> performanceManager.traceEventStart(
                Performance("navigation", "frameworkInfo", startTime = timestamp)
            )
            "get_framework_info_done" -> performanceManager.traceEventEnd(
                Performance("navigation", "frameworkInfo", startTime = timestamp)
            )
            "download_framework_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "downloadFramework", startTime = timestamp)
            )
            "download_framework_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "downloadFramework", startTime = timestamp, packageSize = packageSize)
            )
            "unzip_framework_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "unzipFramework", startTime = timestamp)
            )
            "unzip_framework_done" -> performanceManager.traceEventEnd(
                Performance("loadPackage", "unzipFramework", startTime = timestamp, packageSize = packageSize)
            )
            "launch_applet_start" -> performanceManager.traceEventStart(
                Performance("inner", "processLaunch", startTime = timestamp)
            )
            "launch_applet_done" -> performanceManager.traceEventEnd(
                Performance("inner", "processLaunch", startTime = timestamp)
            )
            "download_applet_start", "download_sub_package_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "downloadPackage", packageName, timestamp, packageName = packageName)
            )
            "download_applet_done", "download_sub_package_done" -> performanceManager.traceEventEnd(
                Performance(
                    "loadPackage", "downloadPackage", packageName, timestamp,
                    packageName = packageName, packageSize = packageSize
                )
            )
            "unzip_applet_start", "unzip_sub_package_start" -> performanceManager.traceEventStart(
                Performance("loadPackage", "unzipApp", packageName, timestamp, packageName = packageName)
            )
            "unzip_applet_done", "unzip_sub_package_done" -> performanceManager.traceEventEnd(
                Performance(
                    "loadPackage", "unzipApp", packageName, timestamp,
                    packageName = packageName, packageSize = packageSize
                )
            )
        }
        // Only events flagged with updateState advance the state manager.
        if (updateState) {
            finAppletStateManager.onLoadEvent(event)
        }
    }

    /**
     * Stores the returned privacy setting when the data is present; every error path only logs.
     */
    internal class PrivacyCallback(
        private val privacySettingStore: PrivacySettingStore
    ) : ApiCallback<ApiResponse<PrivacySetting?>> {

        override fun onResponse(
            call: ApiCall<ApiResponse<PrivacySetting?>>,
            response: ApiResult<ApiResponse<PrivacySetting?>>
        ) {
            val apiError = if (response.isSuccessful) {
                val body = response.body() as ApiResponse<PrivacySetting?>
                if (body.data != null) {
                    privacySettingStore.saveSetting(body.data!!)
                }
                FLog.d(TAG, "getAppletPrivacySetting success")
                null
            } else {
                FLog.d("RestUtil", "response is not successful:$response")
                ApiError.convert(response)
            }

            if (apiError != null) {
                // Falls back to the body error when errorMsg is blank.
                val msg = if (apiError.errorMsg.isNotBlank()) apiError.errorMsg else apiError.bodyError
                FLog.e(TAG, "getAppletPrivacySetting fail", Throwable(msg))
            }
        }

        override fun onFailure(call: ApiCall<ApiResponse<PrivacySetting?>>, e: Throwable) {
            FLog.d("RestUtil", "request onFailure:${e.localizedMessage}")
            FLog.e(TAG, "getAppletPrivacySetting fail", e)
        }

    }

    /**
     * Runs only for release apps with a nonblank id and a stored release record. It adds one to
     * the use count, stamps the time, saves the record and adds it to the used list for the
     * configured user id.
     */
    fun recordAppletUsed() {
        /**
         * appType为release的小程序需要记录使用情况
         * */
        if (finAppInfo.appType != "release") return
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) return
        val appletStore = storeManager.appletStore
        val finApplet = storeManager.appletStore.loadByType(appId, FinAppletType.RELEASE)
        if (finApplet != null) {
            finApplet.apply {
                numberUsed = numberUsed.plus(1)
                timeLastUsed = System.currentTimeMillis()
            }
            appletStore.saveAndMarkUsed(finApplet)

            val usedAppletStore = storeManager.usedAppletStore
            val userId = finAppConfig.userId
            usedAppletStore.addUsedApplet(finApplet, userId)
        }
    }

    /**
     * Non-local apps of privacy type 2 fetch the setting once. When that branch does not run and
     * the type is 1, any stored setting for this app is deleted.
     */
    private fun requestPrivacySetting() {
        val privacyStore = storeManager.privacySettingStore
        if (!finAppInfo.isLocalApplet &&
            !finAppInfo.isLocalAssetsApplet &&
            !finAppInfo.isLocalInterfaceApplet &&
            finAppInfo.privacySettingType == 2 &&
            !privacyRequested
        ) {
            val service = ApiServiceFactory.create()
            service.requestPrivacySetting(
                gSon.toJson(finAppInfo.finStoreConfig),
                finAppInfo.appId
            )
                .enqueue(PrivacyCallback(privacyStore))
            privacyRequested = true
        } else {
            if (finAppInfo.privacySettingType == 1) {
                if (privacyStore.findById(finAppInfo.appId) != null) {
                    privacyStore.deleteByKey(finAppInfo.appId)
                }
            }
        }
    }

    /**
     * Without a current page, the start params give the path, the parsed query and the referrer.
     * With a page, "pages/a.html?x=1" gives path "pages/a" and the query parsed from "x=1"; a page
     * with no query gets null. relaunch is added only while the host is relaunching.
     */
    private fun buildPageInfo(): MutableMap<String, Any?> {
        val data = mutableMapOf<String, Any?>()
        val currentPage = host.getCurrentPage()?.pageCore
        if (currentPage == null) {
            if (finAppInfo.startParams != null) {
                data["path"] = finAppInfo.startParams.pageURL
                data["query"] = finAppInfo.startParams.launchParams?.parseQuery()
                data["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
        } else {
            val url = currentPage.path
            data["path"] = url.substringBefore("?").removeSuffix(".html")
            data["query"] = url.substringAfter("?", "")
                .takeIf { it.isNotBlank() }
                ?.parseQuery()
            if (finAppInfo.startParams?.referrerInfo != null) {
                data["referrerInfo"] = finAppInfo.startParams?.referrerInfo
            }
            if (host.isRelaunch()) {
                data["relaunch"] = true
            }
        }
        return data
    }

    /**
     * A connected reading is compared at once. A disconnected one is read again after 600 ms, so a
     * drop that recovers by then is not reported. The stored state changes only when a change is
     * sent.
     */
    private fun checkWeakNetwork() {
        var currentNetwork = isNetworkConnected(activity)
        val checkNetwork = {
            if (networkConnected != currentNetwork) {
                val networkJson = buildNetworkJson(currentNetwork)
                FLog.d("onWeakNetworkChange", networkJson.toString())
                sendToServiceJSBridge("onWeakNetworkChange", networkJson.toString())
                networkConnected = currentNetwork
            }
        }
        if (!currentNetwork) {
            // Check again shortly before reporting a change
            MainHandler.get().postDelayed({
                currentNetwork = isNetworkConnected(activity)
                checkNetwork()
            }, 600)
        } else {
            checkNetwork()
        }
    }

    /**
     * Offline web always dispatches; other apps need an initialized service and a launched state,
     * since && binds tighter than ||.
     */
    private fun shouldDispatchLifecycle(): Boolean {
        return finAppInfo.isOfflineWeb || isServiceInitialized && finAppletStateManager.isLaunched()
    }

    companion object {
        private const val TAG = "FinAppletLoader"
    }
}
