package com.syvonix.lib.applet.main

import android.view.ViewGroup
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.api.ScreenEventListener
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.canvas2.CanvasView
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.home.HomeBridge
import com.syvonix.lib.applet.main.home.WebViewContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.JsInjector
import com.syvonix.lib.applet.service.j2v8.executor.V8GameExecutor
import com.syvonix.lib.applet.service.j2v8.isJ2v8Ready
import com.syvonix.lib.applet.utils.ActivityScopedHolder
import org.json.JSONObject

/**
 * A web game's runtime in its screen, and an offline web applet's: their web view container
 * (main/home's WebViewContainer, whose web view runs the game's frame and scripts, or shows the
 * offline page), what is sent to the game's service, and the game's own settings (game.json).
 * The container's script calls reach the applet's APIs through it ([ScreenEventListener]). Where
 * J2V8's engine loads, a web game runs in a V8 runtime over the screen's canvas instead ([startV8Game]).
 */
class AppletHostManager private constructor(private val activity: FinAppHomeActivity) : ScreenEventListener {

    private val host get() = activity.host

    private var bridge: HomeBridge? = null

    /** The canvases a game in a V8 runtime draws on. */
    private val canvasViews = mutableListOf<CanvasView>()

    fun forEachCanvasView(action: (CanvasView) -> Unit) = canvasViews.toList().forEach(action)

    /** A web game starts: its container comes into the screen; its frame loads once the files are in ([loadGameFrame]). */
    fun start() {
        if (isJ2v8Ready(activity, host.context.packageManager.hasSubpackages())) return startV8Game()
        addWebViewContainer()
    }

    private fun addWebViewContainer() {
        bridge = WebViewContainer(activity, host, this).also {
            host.rootLayout().addView(it.rootLayout, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun loadGameFrame() = bridge?.loadGameFrame()

    /** The game's canvas comes into the screen, and its V8 runtime, made once the canvas's surface is there, gets the applet's globals. */
    fun startV8Game() {
        canvasViews += CanvasView(activity).also {
            host.rootLayout().addView(it, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        object : V8GameExecutor(activity) {
            override fun setupV8(v8: V8) = JsInjector.injectIntoV8(
                activity, v8, PAGE_FRAME_COUNT_LIMIT, host.finAppConfig.isDebugMode, host.finAppInfo.startParams, host.appConfig, null, JSONObject()
            )
        }.start()
    }

    /** An offline web applet's files are in: its container shows its page [url]. */
    fun loadOfflineWeb(url: String) {
        addWebViewContainer()
        getWebViewContainer()?.loadPage(url)
    }

    fun getWebViewContainer(): WebViewContainer? = bridge as? WebViewContainer

    /** The game's frame page loaded: the game's settings, then its script. */
    fun onFramePageLoaded() = bridge?.prepareGameLayout()

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) =
        bridge?.sendToServiceJSBridge(event, params, viewId, callback) ?: callback?.onReceiveValue(null)

    /** The game's script said its service is ready: the applet has opened. */
    fun onGameServiceReady() = host.onAppServiceReady()

    fun onGameJsInjected() = FLog.d(TAG, "game.js of ${host.appId} injected")

    /** Applies the game's settings (its orientation, as setDeviceOrientation turns it); whether the screen's layout changes (the script then waits for it). */
    fun applyGameConfig(config: GameConfig): Boolean {
        val before = activity.requestedOrientation
        runCatching { GameManager.getInstance(activity).setDeviceOrientation(config.deviceOrientation.orEmpty()) {} }
        return activity.requestedOrientation != before
    }

    override fun handleSync(event: Event): String =
        host.invokeApiSync(event.name.orEmpty(), event.params) ?: apiFailString(event.name.orEmpty(), "not supported")

    override fun handleAsync(event: Event, bridge: IJSBridge) =
        host.invokeApi(event.name, event.params, false, AppService.answer(host, event.name.orEmpty()) { bridge.invokeCallback(event.callbackId, it.toString()) })

    companion object {
        private const val TAG = "AppletHostManager"
        /** The most pages an applet's stack holds. */
        private const val PAGE_FRAME_COUNT_LIMIT = 10
        private val managers = ActivityScopedHolder<AppletHostManager>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): AppletHostManager = managers.getOrPut(activity) { AppletHostManager(activity) }

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): AppletHostManager = get(activity)
    }
}
