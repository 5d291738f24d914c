package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.TbsWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebKitWebView
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.webview.WebViewClient
import com.syvonix.lib.applet.webview.WebViewHelper
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The runtime's web view: its engine ([iWebView]: the X5 web view where the X5 core is there,
 * WebViewHelper.shouldUseTbs, else the platform WebView) in a layout, with the runtime's clients
 * of its events ([webViewClient], [webChromeClient]), the bridge its scripts call (setJSBridge:
 * the script reaches it as window.FinChatJSBridgeNative) and the events it sends them.
 * [isPageWebView]: it shows an applet's page.
 */
@SuppressLint("ViewConstructor")
open class FinWebView(
    context: Context,
    config: FinAppConfig,
    val isPageWebView: Boolean,
    tbsDisabled: Boolean?
) : WebView(context), IJSBridgeEventSender {

    val iWebView: IWebView =
        if (WebViewHelper.shouldUseTbs(context, config.isDisableTbs, tbsDisabled)) TbsWebView(context) else WebKitWebView(context, config)

    /** The view the engine draws the page in (the platform WebView when no X5 core runs). */
    val innerView: View get() = iWebView.getInnerView()!!

    /** The id the runtime and the scripts name this web view by (webviewId). */
    val viewId: Int = ids.incrementAndGet()

    init {
        webView = iWebView.getWebView()!!
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        @SuppressLint("SetJavaScriptEnabled")
        settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            domStorageEnabled = true
        }
    }

    /** The web view's name in logs. */
    open fun tag(): String = "FinWebView"

    var webViewClient: WebViewClient?
        get() = iWebView.getWebViewClient()
        @JvmName("webViewClient") set(value) = iWebView.setWebViewClient(value)

    fun setWebViewClient(client: WebViewClient?) = iWebView.setWebViewClient(client)

    var webChromeClient: WebChromeClient?
        get() = iWebView.getWebChromeClient()
        set(value) = iWebView.setWebChromeClient(value)

    val settings: WebSettings get() = iWebView.getSettings()!!

    /**
     * [bridge] takes the script's calls: invokeHandler (an API call with its callback id) and
     * publishHandler (an event) on the main thread of [host]'s screen, invokeHandlerSync (an API
     * whose answer the script waits for) on the script's own thread.
     */
    @SuppressLint("JavascriptInterface")
    fun setJSBridge(host: Host, bridge: IJSBridge) = iWebView.addJavascriptInterface(JsInterface(host, bridge), JS_INTERFACE)

    fun loadUrl(url: String) = iWebView.loadUrl(url)

    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        iWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)

    fun getUrl(): String? = iWebView.getUrl()

    fun canGoBack() = iWebView.canGoBack()

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) = iWebView.setScrollBarEnabled(horizontal, vertical)

    fun onPause() = iWebView.onPause()

    fun onResume() = iWebView.onResume()

    fun destroy() {
        iWebView.setDestroyed(true)
        iWebView.destroy()
    }

    override fun getViewHash(): Int = viewId

    /** Runs [script] in the page (on the main thread); a destroyed web view runs nothing. */
    override fun executeJavaScript(script: String?, resultCallback: ValueCallback<String>?) = iWebView.executeJavaScript(script, resultCallback)

    /** Runs [script] in the page, its result unused. */
    fun injectJsFun(script: String) = executeJavaScript(script, null)

    /** Sends the service script running in this web view (a web game's frame) the event [event]. */
    fun sendEvent(event: String, data: String?, viewId: Int) = sendToServiceJSBridge(event, data, viewId, null)

    /** The page [html] with the start's launch params and the host's info as its globals, before its own scripts. */
    fun buildHtml(html: String, launchParams: JSONObject?, hostInfo: JSONObject): String =
        html.replaceFirst("<head>", "<head>\n  <script>window.__fcjs_launch_params = ${launchParams ?: "{}"}; window.__fcjs_host_info = $hostInfo;</script>")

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

        /** A web game's (or offline web page's) calls: an API answered at once, one answered through invokeCallback, an event. */
        @JavascriptInterface
        fun invokeSync(event: String, params: String?): String? = bridge.invokeSync(event, params)

        @JavascriptInterface
        fun invokeAsync(event: String, params: String?, callbackId: String?) =
            host.activity.runOnUiThread { bridge.invokeAsync(event, params, callbackId) }

        @JavascriptInterface
        fun publish(event: String, params: String?, callbackId: String?) = host.activity.runOnUiThread { bridge.publish(event, params, callbackId) }

        /** A script's action (a worker's postWorkerMessage), on the main thread. */
        @JavascriptInterface
        fun handleAction(action: String, args: String?) = host.activity.runOnUiThread { bridge.handleAction(action, args) }
    }

    companion object {
        const val JS_INTERFACE = "FinChatJSBridgeNative"
        private val ids = AtomicInteger()
    }
}
