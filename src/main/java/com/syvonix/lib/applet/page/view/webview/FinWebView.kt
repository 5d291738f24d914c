package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.webview.WebView
import java.util.concurrent.atomic.AtomicInteger

/**
 * The runtime's web view: the platform WebView (no X5 core loads here, so [tbsDisabled] changes
 * nothing) in a layout, with the bridge its scripts call (setJSBridge: the script reaches it as
 * window.FinChatJSBridgeNative) and the events it sends them. [isPageWebView]: it shows an
 * applet's page.
 */
@SuppressLint("ViewConstructor")
open class FinWebView(
    context: Context,
    config: FinAppConfig,
    val isPageWebView: Boolean,
    tbsDisabled: Boolean?
) : WebView(context), IJSBridgeEventSender {

    /** The engine's web view itself. */
    val innerView = android.webkit.WebView(context)

    /** The id the runtime and the scripts name this web view by (webviewId). */
    val viewId: Int = ids.incrementAndGet()

    private var destroyed = false

    init {
        webView = innerView
        addView(innerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        @SuppressLint("SetJavaScriptEnabled")
        innerView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            domStorageEnabled = true
        }
    }

    /** The web view's name in logs. */
    open fun tag(): String = "FinWebView"

    /**
     * [bridge] takes the script's calls: invokeHandler (an API call with its callback id) and
     * publishHandler (an event) on the main thread of [host]'s screen, invokeHandlerSync (an API
     * whose answer the script waits for) on the script's own thread.
     */
    @SuppressLint("JavascriptInterface")
    fun setJSBridge(host: Host, bridge: IJSBridge) = innerView.addJavascriptInterface(JsInterface(host, bridge), JS_INTERFACE)

    fun loadUrl(url: String) {
        if (!destroyed) innerView.loadUrl(url)
    }

    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        if (!destroyed) innerView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    fun getUrl(): String? = innerView.url

    fun getSettings(): WebSettings = innerView.settings

    fun canGoBack() = innerView.canGoBack()

    fun destroy() {
        destroyed = true
        innerView.destroy()
    }

    override fun getViewHash(): Int = viewId

    /** Runs [script] in the page (on the main thread); a destroyed web view runs nothing. */
    override fun executeJavaScript(script: String?, resultCallback: ValueCallback<String>?) = MainHandler.runOnUiThread {
        if (!destroyed && script != null) innerView.evaluateJavascript(script, resultCallback)
    }

    /** What the script calls, as window.FinChatJSBridgeNative. */
    class JsInterface(private val host: Host, private val bridge: IJSBridge) {
        @JavascriptInterface
        fun invokeHandler(event: String, params: String?, callbackId: String) =
            host.activity.runOnUiThread { bridge.handleEvent(event, params, callbackId) }

        @JavascriptInterface
        fun publishHandler(event: String, params: String?, webviewIds: String?) =
            host.activity.runOnUiThread { bridge.handleCustomEvent(event, params, webviewIds) }

        @JavascriptInterface
        fun invokeHandlerSync(event: String, params: String?): String? = bridge.handleSyncApi(event, params)

        /** A script's action (a worker's postWorkerMessage), on the main thread. */
        @JavascriptInterface
        fun handleAction(action: String, args: String?) = host.activity.runOnUiThread { bridge.handleAction(action, args) }
    }

    companion object {
        const val JS_INTERFACE = "FinChatJSBridgeNative"
        private val ids = AtomicInteger()
    }
}
