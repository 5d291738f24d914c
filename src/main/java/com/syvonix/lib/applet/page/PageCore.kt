package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject
import java.io.File

/**
 * One page of an applet: its web view (in the page's pull-down refresh layout) loads the page's
 * HTML from the applet's package. The page script's API calls come in through its bridge and go to
 * the page's API context, whose answer goes back to the script; its events go to the service (the
 * applet's logic), and the service hears the page's route (onAppRoute) once it is ready.
 */
@SuppressLint("ViewConstructor")
class PageCore(
    val activity: FragmentActivity,
    val host: Host,
    private val appService: AppService,
    private val apiContext: ApiContext,
    private val listener: PageCoreListener,
    val path: String,
    val query: String?,
    val page: BasePageView?,
    preloadedWebView: PageWebView?
) : FrameLayout(activity), PageJsBridge.Listener {

    /** Hears the page's events: those the service sends it, and those the page sends the service. */
    interface PageCoreListener {
        fun onPageEvent(core: PageCore, event: String?, params: String?, webviewIds: String?)
        fun onServiceEvent(core: PageCore, event: String?, params: String?, webviewIds: String?)
    }

    val pageWebView: PageWebView = preloadedWebView ?: PageWebView(activity, host)

    /** The page's web view, as the loader names it. */
    val webView: PageWebView get() = pageWebView

    val finRefreshLayout = FinRefreshLayout(activity)

    /** The page's web-view component, made when the page first shows one. */
    private val htmlWebLayoutLazy = lazy { HtmlWebLayout(activity, host) }
    val htmlWebLayout by htmlWebLayoutLazy

    /** How the page was last opened (appLaunch, navigateTo, redirectTo, navigateBack, reLaunch). */
    var openType: String? = null

    /** How the page was left for the next one (the next page's open type). */
    var closeType: String? = null

    /** When the page last showed. */
    var startShowTimestamp: Long = 0
        private set

    fun onPageShown() {
        startShowTimestamp = System.currentTimeMillis()
    }

    fun onPageHidden() {}

    /** The applet's showShareMenu / hideShareMenu: whether its share (forward) menu item shows. */
    var showForwardMenuByAppletApi = false

    /** The route the service was last told of; null until it was told. */
    var onAppRouteEvent: JSONObject? = null
        private set

    val pageCoreId get() = pageWebView.viewId

    private var visible = false
    private val bridge = PageJsBridge(pageWebView)

    init {
        bridge.setListener(this)
        pageWebView.setJSBridge(host, bridge)
        finRefreshLayout.setContent(pageWebView)
        finRefreshLayout.onRefreshListener = { host.sendToServiceJSBridge("onPullDownRefresh", "{}", pageCoreId) }
        addView(finRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The page's HTML file in the applet's unzipped package. */
    private fun pageFile(): File =
        File(host.appConfig.getMiniAppSourceDir(activity), path.removePrefix("/").substringBefore("?").removeSuffix(".html") + ".html")

    /** Loads the page as [navigateType] opened it; the service hears the route once it is ready. */
    fun loadPage(navigateType: String?) {
        openType = navigateType
        val url = Uri.fromFile(pageFile()).toString() + (query?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")
        FLog.d(TAG, "loadPage $url ($navigateType) view@$pageCoreId")
        pageWebView.loadUrl(url)
        if (appService.isReady()) notifyAppRoute()
    }

    /** Tells the service which page now shows, how it opened and its web view's id. */
    fun notifyAppRoute() {
        val route = JSONObject()
            .put("path", path.removePrefix("/").substringBefore("?").removeSuffix(".html"))
            .put("query", queryJson())
            .put("openType", openType)
            .put("webviewId", pageCoreId)
        onAppRouteEvent = route
        host.sendToServiceJSBridge("onAppRoute", route.toString(), pageCoreId)
    }

    /** The service started after the page loaded: it hears the page's route now. */
    fun onServiceReady() {
        if (onAppRouteEvent == null) notifyAppRoute()
    }

    private fun queryJson(): JSONObject {
        val json = JSONObject()
        query.orEmpty().split("&").filter { it.contains("=") }.forEach { json.put(it.substringBefore("="), Uri.decode(it.substringAfter("="))) }
        return json
    }

    override fun onEvent(webView: PageWebView, event: String, params: String?, callbackId: String) {
        apiContext.invoke(event, params, object : ICallback {
            override fun onSuccess(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "$event:ok"))
            override fun onFail(result: JSONObject?) = reply(com.syvonix.lib.applet.api.failAnswer(event, result))
            override fun onFail() = reply(JSONObject().put("errMsg", "$event:fail"))
            override fun startActivity(intent: Intent) = activity.startActivity(intent)
            override fun startActivityForResult(intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
            private fun reply(result: JSONObject) = activity.runOnUiThread { bridge.invokeCallback(callbackId, result.toString()) }
        })
    }

    /** The page's events go to the service; its DOMContentLoaded also tells that the page loaded. */
    override fun onCustomEvent(webView: PageWebView, event: String, data: String?, extStr: String?) {
        listener.onServiceEvent(this, event, data, extStr)
        host.sendToServiceJSBridge(event, data ?: "{}", pageCoreId)
        if (event == "custom_event_DOMContentLoaded") host.sendToServiceJSBridge("DOMContentLoaded", data ?: "{}", pageCoreId)
    }

    /** The page's DOM is ready (its first render): recorded with the applet's performance entries. */
    fun onDomReady() {
        host.getFinContext().performanceManager.addPerformance(Performance("render", "firstRender", path))
    }

    fun isPageVisible() = visible

    /** The page shows again (another closed over it): its navigation listeners hear that the navigation was done. */
    fun onShow() {
        visible = true
        navigationListeners.forEach { it.onDispatched("navigateBack") }
    }

    /** Another page opened over this one: its navigation listeners hear it (a camera stops its preview). */
    fun onHide() {
        visible = false
        navigationListeners.forEach { it.dispatchEvent("navigateTo") }
    }

    /** Tells the page script whether it is the top page, and which page was before it. */
    fun dispatchPageFlag(flag: Boolean, prevPageWebviewId: String?) =
        pageWebView.sendToPageJSBridge("onPageFlag", JSONObject().put("flag", flag).put("prevWebviewId", prevPageWebviewId).toString(), pageCoreId, null)

    /** An event the service sent this page's view (pull-down refresh, web-view component, ...). */
    fun dispatchPageEvent(event: String?, params: String?) = listener.onPageEvent(this, event, params, null)

    /** Sends the page script [event] with [params]. */
    fun dispatchEvent(event: String, params: JSONObject) =
        pageWebView.sendToPageJSBridge(event, params.toString(), pageCoreId, null)

    /** Runs [script] in the page; the service's callback [callbackId] gets its result. */
    fun evaluateScript(script: String?, callbackId: String?) {
        pageWebView.executeJavaScript(script) { result ->
            appService.invokeCallback(callbackId, JSONObject().put("errMsg", "evaluateScript:ok").put("result", result))
        }
    }

    /** The service's [service] event with [ack], to the page script. */
    fun invokeJs(service: String?, ack: String?) = pageWebView.sendToPageJSBridge(service, ack, pageCoreId, null)

    /** Sends [webView]'s script the event [event] with [params] (a same-layer widget asks the page for its player). */
    fun invokeJs(webView: PageWebView, event: String, params: String?, callback: android.webkit.ValueCallback<String>?) =
        webView.sendToPageJSBridge(event, params, pageCoreId, callback)

    /** Whether a same-layer player of the page is full screen. */
    var videoEmbeddedFullScreen = false

    fun canGoBack() = isHtmlWebViewShown() && htmlWebLayout.webView.canGoBack()

    fun enablePullDownRefresh() {
        finRefreshLayout.isRefreshEnabled = true
    }

    fun disablePullDownRefresh() {
        finRefreshLayout.isRefreshEnabled = false
    }

    /** Whether the page shows its web-view component. */
    fun isHtmlWebViewShown() = htmlWebLayout.parent != null && htmlWebLayout.isShown

    /** The page's native inputs. */
    val textEditorManager by lazy { TextEditorManager(this) }

    /** Whether the page shows a web-view component's page (an HTML page of its own). */
    val isWebViewPage: Boolean get() = isHtmlWebViewShown()

    val currentPageUserAgent: String? get() = pageWebView.settings.userAgentString

    val htmlWebViewUrl: String? get() = if (isHtmlWebViewShown()) htmlWebLayout.webView.getUrl() else null

    val htmlWebViewUserAgent: String? get() = if (isHtmlWebViewShown()) htmlWebLayout.webView.settings.userAgentString else null

    /** The page scrolled as the service asked: its callback [callbackId] hears it. */
    fun notifyScrollTo(callbackId: String?) = appService.invokeCallback(callbackId, JSONObject().put("errMsg", "pageScrollTo:ok"))

    fun isPageReady() = pageWebView.isViewReady()

    /** The page's native views (its video players and cameras) by their nativeViewId. */
    private val nativeViews = HashMap<String, android.view.View>()

    /**
     * A task of the page's native view [params]'s nativeViewId, a video or (by viewType) a camera or a
     * 2d canvas (data.canvasId; the page draws on it with drawCanvas):
     * insert puts it over the page at data's position, update changes it, remove takes it away; a
     * camera's takePhoto takes a picture; a video's play, pause, stop and
     * seek (data.position in seconds) drive it. The views' events go back to the page.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback) {
        val json = JSONObject(params)
        val id = json.optString("nativeViewId")
        val data = json.optJSONObject("data") ?: JSONObject()
        val type = json.optString("type")
        activity.runOnUiThread {
            val view = nativeViews[id]
            if (type == "takePhoto" && view is com.syvonix.lib.applet.camera.scan.CameraView) {
                takePhoto(callback)
                return@runOnUiThread
            }
            val player = view as? com.syvonix.lib.applet.media.video.player.VideoPlayer
                ?: (view as? com.syvonix.lib.applet.media.video.VideoPlayerView)?.playerContext?.videoPlayer
            val done = when (type) {
                "insert" -> {
                    if (view == null) nativeViews[id] = when (json.optString("viewType", "video")) {
                        "camera" -> insertCamera(id, data)
                        "canvas" -> com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D(activity, data.optString("canvasId", id)).also { addView(it); placeNativeView(it, data) }
                        else -> insertVideo(id, data)
                    } else updateNativeView(view, data)
                    true
                }
                "update" -> view?.let { updateNativeView(it, data) } != null
                "play" -> player?.play() != null
                "pause" -> player?.pause() != null
                "stop" -> player?.stop() != null
                "seek" -> player?.seek(data.optDouble("position", 0.0)) != null
                "remove" -> view?.let {
                    nativeViews.remove(id)
                    player?.release()
                    if (it is com.syvonix.lib.applet.media.video.VideoPlayerView) {
                        com.syvonix.lib.applet.media.video.server.PlayerServiceManager.destroyPlayerContext(host.appId, pageCoreId, id)
                    }
                    (it.parent as? android.view.ViewGroup)?.removeView(it)
                    true
                } != null
                else -> false
            }
            if (done) callback.onSuccess(JSONObject().put("nativeViewId", id))
            else if (view == null && type != "insert") callback.onFail(JSONObject().put("errMsg", "invokeNativeViewTask:fail no native view $id"))
            else callback.onFail(JSONObject().put("errMsg", "invokeNativeViewTask:fail unknown type $type"))
        }
    }

    private fun insertVideo(id: String, data: JSONObject): android.view.View =
        if (data.optBoolean("sameLayer")) insertSameLayerVideo(id, data)
        else com.syvonix.lib.applet.media.video.player.VideoPlayer(activity, id).also {
            listenTo(it)
            addView(it)
            placeNativeView(it, data)
            it.setParams(data)
        }

    /**
     * A video the page's layer draws (its same-layer widget, video/embedded): its player comes from the
     * player service and shows in a player view that the widget finds by the page's and player's id.
     */
    private fun insertSameLayerVideo(id: String, data: JSONObject) =
        com.syvonix.lib.applet.media.video.VideoPlayerView(activity, pageCoreId, id).also { view ->
            view.setSameLayer(true)
            com.syvonix.lib.applet.media.video.server.PlayerServiceManager.createPlayerContext(host, pageCoreId, id) {
                listenTo(it.videoPlayer)
                it.attachPlayerView(view)
                it.videoPlayer.setParams(data)
            }
        }

    /** [player]'s events go to the page. */
    private fun listenTo(player: com.syvonix.lib.applet.media.video.player.VideoPlayer) =
        player.let {
            it.bufferListener = com.syvonix.lib.applet.media.video.events.BufferEventSender(this)
            it.timeUpdateListener = com.syvonix.lib.applet.media.video.events.TimeUpdateEventSender(this)
            it.errorListener = com.syvonix.lib.applet.media.video.events.ErrorEventSender(this)
            it.stateListener = { p, event, extra ->
                sendCustomEvent("custom_event_onVideoEvent", extra.put("eventName", event).put("videoPlayerId", p.playerId).toString())
            }
        }

    /**
     * The page's camera over the page; the page hears when it is ready (onCameraInitDone) and, in
     * scanCode mode, each code it reads (onCameraScanCode).
     */
    private fun insertCamera(id: String, data: JSONObject): android.view.View {
        val camera = com.syvonix.lib.applet.camera.scan.CameraView(this, com.syvonix.lib.applet.model.CameraParams.fromJson(data, pageCoreId))
        var scanning = false
        camera.setStateCallback(object : com.syvonix.lib.applet.camera.scan.CameraView.StateCallback {
            override fun onCameraStatus(camera: com.syvonix.lib.applet.camera.scan.Camera<*>, status: com.syvonix.lib.applet.camera.scan.Camera.CameraStatus) {
                dispatchEvent("onCameraInitDone", JSONObject().put("nativeViewId", id).put("maxZoom", status.getZoom()))
                if (status.isScanCode() && !scanning) {
                    scanning = true
                    camera.addDecodeCallback(object : com.syvonix.lib.applet.camera.scan.Camera.DecodeCallback {
                        override fun onDecoded(result: com.google.zxing.Result?) {
                            if (result != null) dispatchEvent("onCameraScanCode", JSONObject().put("nativeViewId", id)
                                .put("result", result.text).put("type", result.barcodeFormat.name))
                        }
                    })
                }
            }
        })
        addView(camera)
        placeNativeView(camera, data)
        return camera
    }

    /**
     * A task of the page's live player [params]'s nativeViewId (the host app's live-player component,
     * LivePlayerManager): insert makes it over the page at data's position (playing at once when
     * data.autoplay), play, pause and stop drive it, remove takes it away. Its events go back to the
     * page as custom_event_onLivePlayerEvent.
     */
    fun invokeLivePlayerTask(params: String, callback: ICallback) {
        val json = JSONObject(params)
        val id = json.optString("nativeViewId")
        val data = json.optJSONObject("data") ?: JSONObject()
        val type = json.optString("type")
        val api = "invokeLivePlayerTask"
        activity.runOnUiThread {
            val live = com.syvonix.lib.applet.media.video.live.LivePlayerManager
            val context = live.getPlayerContext(id)
            if (type == "insert" && context == null) {
                val player = live.createPlayer(host, id)
                    ?: return@runOnUiThread callback.onFail(JSONObject().put("errMsg", "$api:fail no live-player component"))
                val view = player.onCreateLivePlayer(activity, id, data) { name, detail ->
                    sendCustomEvent("custom_event_onLivePlayerEvent", detail.put("eventName", name).put("nativeViewId", id).toString())
                }
                addView(view)
                placeNativeView(view, data)
                livePlayers.add(id)
                live.createPlayerContext(host, player, view, this)?.apply {
                    computeMd5Key()
                    if (data.optBoolean("autoplay")) play(true)
                }
                return@runOnUiThread callback.onSuccess(JSONObject().put("nativeViewId", id))
            }
            val player = context?.player
            val view = context?.innerPlayer
            if (player == null || view == null) return@runOnUiThread callback.onFail(JSONObject().put("errMsg", "$api:fail no live player $id"))
            val handler = player.onCreateEventHandler(activity, id, view)
            val answer = liveAnswer(api, id, callback)
            when (type) {
                "insert", "update" -> {
                    placeNativeView(view, data)
                    callback.onSuccess(JSONObject().put("nativeViewId", id))
                }
                "play" -> handler.livePlayerPlay(emptyMap(), answer).also { context.isPlaying = true }
                "pause" -> handler.livePlayerPause(emptyMap(), answer).also { context.isPlaying = false }
                "stop" -> handler.liveplayerStop(emptyMap(), answer).also { context.isPlaying = false }
                "remove" -> {
                    removeLivePlayer(id)
                    callback.onSuccess(JSONObject().put("nativeViewId", id))
                }
                else -> callback.onFail(JSONObject().put("errMsg", "$api:fail unknown type $type"))
            }
        }
    }

    /**
     * A task of the page's live pusher [params]'s nativeViewId (the host app's live-pusher component,
     * LivePusherManager): insert makes its camera view over the page (pushing at once when
     * data.autopush), start, pause and stop drive the push to data.url, remove takes it away. Its
     * events go back to the page as custom_event_onLivePusherEvent.
     */
    fun invokeLivePusherTask(params: String, callback: ICallback) {
        val json = JSONObject(params)
        val id = json.optString("nativeViewId")
        val data = json.optJSONObject("data") ?: JSONObject()
        val type = json.optString("type")
        val api = "invokeLivePusherTask"
        activity.runOnUiThread {
            val live = com.syvonix.lib.applet.media.video.live.LivePusherManager
            val context = live.getPusherContext(id)
            if (type == "insert" && context == null) {
                val pusher = live.createPusher(host, id)
                    ?: return@runOnUiThread callback.onFail(JSONObject().put("errMsg", "$api:fail no live-pusher component"))
                val view = pusher.onCreateLivePusher(activity, id, data) { name, detail ->
                    sendCustomEvent("custom_event_onLivePusherEvent", detail.put("eventName", name).put("nativeViewId", id).toString())
                }
                addView(view)
                placeNativeView(view, data)
                livePushers.add(id)
                live.createPusherContext(host, pusher, view, this)?.apply {
                    computeMd5Key()
                    if (data.optBoolean("autopush")) start(true)
                }
                return@runOnUiThread callback.onSuccess(JSONObject().put("nativeViewId", id))
            }
            val pusher = context?.pusher
            val view = context?.innerPusher
            if (pusher == null || view == null) return@runOnUiThread callback.onFail(JSONObject().put("errMsg", "$api:fail no live pusher $id"))
            val handler = pusher.onCreateEventHandler(activity, id, view)
            val answer = liveAnswer(api, id, callback)
            when (type) {
                "insert", "update" -> {
                    placeNativeView(view, data)
                    callback.onSuccess(JSONObject().put("nativeViewId", id))
                }
                "start" -> handler.livePusherStart(emptyMap(), answer).also { context.isPlaying = true }
                "pause" -> handler.livePusherPause(emptyMap(), answer).also { context.isPlaying = false }
                "stop" -> handler.livePusherStop(emptyMap(), answer).also { context.isPlaying = false }
                "remove" -> {
                    removeLivePusher(id)
                    callback.onSuccess(JSONObject().put("nativeViewId", id))
                }
                else -> callback.onFail(JSONObject().put("errMsg", "$api:fail unknown type $type"))
            }
        }
    }

    /** The page's live players' and pushers' ids. */
    private val livePlayers = HashSet<String>()
    private val livePushers = HashSet<String>()

    /** The task's answer from the live component. */
    private fun liveAnswer(api: String, id: String, callback: ICallback) = object : com.syvonix.lib.applet.media.video.live.LiveCallback() {
        override fun onSuccess(result: Map<String, Any?>) = callback.onSuccess(JSONObject(result).put("nativeViewId", id))
        override fun onFail(code: Int, message: String?) = callback.onFail(JSONObject().put("errMsg", "$api:fail $message").put("errCode", code))
    }

    /** The live player [id] stops, leaves the page (and its picture-in-picture window) and is destroyed. */
    private fun removeLivePlayer(id: String) {
        livePlayers.remove(id)
        val context = com.syvonix.lib.applet.media.video.live.LivePlayerManager.removePlayerContext(id) ?: return
        if (com.syvonix.lib.applet.media.video.server.PlayerWindowManager.livePlayerInPipMode === context) context.closePipMode()
        context.stop()
        context.innerPlayer?.let {
            (it.parent as? android.view.ViewGroup)?.removeView(it)
            com.syvonix.lib.applet.media.video.live.LivePlayerManager.destroyPlayer(activity, id, it)
        }
    }

    private fun removeLivePusher(id: String) {
        livePushers.remove(id)
        val context = com.syvonix.lib.applet.media.video.live.LivePusherManager.removePusherContext(id) ?: return
        if (com.syvonix.lib.applet.media.video.server.PlayerWindowManager.livePusherInPipMode === context) context.closePipMode()
        context.stop()
        context.innerPusher?.let {
            (it.parent as? android.view.ViewGroup)?.removeView(it)
            com.syvonix.lib.applet.media.video.live.LivePusherManager.destroyPusher(activity, id, it)
        }
    }

    /** The top camera takes a picture to a temp file of the applet: the answer gives its path (finfile://tmp_…). */
    private fun takePhoto(callback: ICallback) {
        val camera = com.syvonix.lib.applet.camera.CameraManager.getOrCreate(host).topComponent
            ?: return callback.onFail(JSONObject().put("errMsg", "invokeNativeViewTask:fail no camera"))
        camera.captureFile(object : com.syvonix.lib.applet.camera.scan.Camera.Callback<File> {
            override fun onSuccess(data: File) {
                val photo = File(host.getAppConfig().getFinFileAbsolutePath(activity, "finfile://temp"), "tmp_${System.currentTimeMillis()}.jpg")
                if (data.renameTo(photo)) callback.onSuccess(JSONObject().put("tempImagePath", "finfile://${photo.name}"))
                else onError(java.io.IOException("the picture could not be saved"))
            }
            override fun onError(error: Throwable) = callback.onFail(JSONObject().put("errMsg", "invokeNativeViewTask:fail ${error.message}"))
        })
    }

    private val navigationListeners = java.util.concurrent.CopyOnWriteArrayList<NavigationListener>()

    internal fun addNavigationListener(listener: NavigationListener) {
        navigationListeners.add(listener)
    }

    internal fun removeNavigationListener(listener: NavigationListener) {
        navigationListeners.remove(listener)
    }

    private fun updateNativeView(view: android.view.View, data: JSONObject) {
        if (view is com.syvonix.lib.applet.media.video.player.VideoPlayer) {
            placeNativeView(view, data)
            view.setParams(data)
        }
    }

    /** Lays [view] over the page at data's position (left, top, width, height, in dp) when it gives one. */
    private fun placeNativeView(view: android.view.View, data: JSONObject) {
        val position = data.optJSONObject("position") ?: return
        val density = resources.displayMetrics.density
        view.layoutParams = LayoutParams((position.optDouble("width") * density).toInt(), (position.optDouble("height") * density).toInt()).apply {
            leftMargin = (position.optDouble("left") * density).toInt()
            topMargin = (position.optDouble("top") * density).toInt()
        }
    }

    /** Sends the page script the custom event [event] with [params]. */
    fun sendCustomEvent(event: String, params: String) = pageWebView.sendToPageJSBridge(event, params, pageCoreId, null)

    /** Sends the page's view (its script) [event] with [params]. */
    fun sendToView(event: String, params: String) = sendCustomEvent(event, params)

    /** The page's native view [id] (a video or camera that the page inserted). */
    fun nativeView(id: String): android.view.View? = nativeViews[id]

    /**
     * The host's map SDK's layout, behind the page's web view, that holds the page's native maps: the
     * host's settings name its class ("map"); null where they name none (as in this app).
     */
    val mapLayout: stubs.map.MapLayout? by lazy {
        host.getComponentClassNames()?.get("map")?.let {
            Class.forName(it).getConstructor(android.content.Context::class.java).newInstance(activity) as stubs.map.MapLayout
        }?.also { addView(it, 0) }
    }

    /** The page's same-layer widgets, made when the X5 core hands over the page's elements. */
    val embeddedManager by lazy { com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager(this) }

    /** A same-layer widget's [event] with [params], to the service, as from this page. */
    fun emit(event: String, params: String) = host.sendToServiceJSBridge(event, params, pageCoreId)

    fun destroy() {
        nativeViews.values.forEach { (it as? com.syvonix.lib.applet.media.video.player.VideoPlayer)?.release() }
        nativeViews.values.forEach { (it as? com.syvonix.lib.applet.media.video.VideoPlayerView)?.playerContext?.release() }
        nativeViews.clear()
        livePlayers.toList().forEach { removeLivePlayer(it) }
        livePushers.toList().forEach { removeLivePusher(it) }
        pageWebView.destroy()
        if (htmlWebLayoutLazy.isInitialized()) htmlWebLayout.webView.destroy()
    }

    private companion object {
        const val TAG = "PageCore"
    }
}
