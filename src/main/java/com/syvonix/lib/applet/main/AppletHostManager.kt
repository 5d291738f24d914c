package com.syvonix.lib.applet.main

import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ObservableEmitter
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.home.HomeBridge
import com.syvonix.lib.applet.main.home.WebViewContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import java.util.WeakHashMap

/**
 * A web game's runtime in its screen, and an offline web applet's: their web view container
 * (main/home's WebViewContainer, whose web view runs the game's frame and scripts, or shows the
 * offline page), what is sent to the game's service, and the game's own settings (game.json).
 * The container's script calls reach the applet's APIs through it ([ObservableEmitter]).
 */
class AppletHostManager private constructor(private val activity: FinAppHomeActivity) : ObservableEmitter {

    private val host get() = activity.host

    private var bridge: HomeBridge? = null

    /** A web game starts: its container comes into the screen; its frame loads once the files are in ([loadGameFrame]). */
    fun start() {
        bridge = WebViewContainer(activity, host, this).also {
            host.rootLayout().addView(it.rootLayout, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun loadGameFrame() = bridge?.loadGameFrame()

    /** An offline web applet's files are in: its container shows its page [url]. */
    fun loadOfflineWeb(url: String) {
        start()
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
        private val managers = WeakHashMap<FinAppHomeActivity, AppletHostManager>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): AppletHostManager = synchronized(managers) {
            managers.getOrPut(activity) { AppletHostManager(activity) }
        }

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): AppletHostManager = get(activity)
    }
}
