package com.games.yikegames.widget.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.NetworkUtils
import com.games.yikegames.widget.jsbridge.BridgeHandler
import com.games.yikegames.widget.jsbridge.JsCallback
import org.json.JSONObject

/**
 * The app's WebView: JavaScript on, page events to gpWebViewListener, static files through
 * GPWebViewRequestProxy when useCache is set, and a small bridge for native handlers.
 *
 * The page calls a handler with
 * `WebViewJavascriptBridge.callHandler(name, data, function (answer) {...})`;
 * the bridge object is set up once a page finishes loading, when a
 * "WebViewJavascriptBridgeReady" event is fired on document.
 */
@SuppressLint("SetJavaScriptEnabled")
class GPWebView(context: Context, private val useCache: Boolean = true) : WebView(context) {

    var gpWebViewListener: WebViewListenerAdapter? = null

    private val handlers = HashMap<String, BridgeHandler?>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = if (useCache) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
        addJavascriptInterface(NativeBridge(), NATIVE_NAME)
        webViewClient = Client()
        webChromeClient = ChromeClient()
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler?) {
        handlers[handlerName] = handler
    }

    /** Warms the engine up before the first real page. */
    fun preLoad() {
        if (url == null) loadUrl("about:blank")
    }

    /** Pauses and resumes the page with its host screen. */
    fun addHostLifecycleObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_PAUSE -> onPause()
                else -> {}
            }
        })
    }

    private fun answer(callbackId: String, data: String?) {
        if (callbackId.isEmpty()) return
        val script = "window.WebViewJavascriptBridge && WebViewJavascriptBridge._answer(" +
            JSONObject.quote(callbackId) + "," + JSONObject.quote(data ?: "") + ")"
        mainHandler.post { evaluateJavascript(script, null) }
    }

    private inner class NativeBridge {
        @JavascriptInterface
        fun call(handlerName: String?, data: String?, callbackId: String?) {
            mainHandler.post {
                val handler = handlers[handlerName ?: ""]
                if (handler == null) {
                    answer(callbackId ?: "", "")
                } else {
                    handler.handler(data ?: "", JsCallback { answer(callbackId ?: "", it) })
                }
            }
        }
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            gpWebViewListener?.onPageStarted(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.evaluateJavascript(BRIDGE_SCRIPT, null)
            gpWebViewListener?.onPageFinished(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (!request.isForMainFrame) return
            val failingUrl = request.url.toString()
            gpWebViewListener?.onPageError(error.errorCode, error.description?.toString(), failingUrl)
            gpWebViewListener?.onPageShowError(failingUrl, !NetworkUtils.isConnected())
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (!request.isForMainFrame) return
            val failingUrl = request.url.toString()
            gpWebViewListener?.onPageError(errorResponse.statusCode, errorResponse.reasonPhrase, failingUrl)
            gpWebViewListener?.onPageShowError(failingUrl, false)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (useCache) {
                GPWebViewRequestProxy.shouldInterceptRequest(request)?.let { return it }
            }
            return super.shouldInterceptRequest(view, request)
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            gpWebViewListener?.onProgressChanged(newProgress)
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            super.onReceivedTitle(view, title)
            gpWebViewListener?.onReceivedTitle(title ?: "")
        }
    }

    private companion object {
        const val NATIVE_NAME = "GPBridgeNative"

        // Defines the page-side bridge once per page: callHandler sends the call to NativeBridge
        // and keeps the callback until _answer brings the handler's reply.
        val BRIDGE_SCRIPT = """
            (function () {
              if (window.WebViewJavascriptBridge) return;
              var callbacks = {}, seq = 0;
              window.WebViewJavascriptBridge = {
                callHandler: function (name, data, callback) {
                  if (typeof data === 'function') { callback = data; data = null; }
                  var id = '';
                  if (callback) { id = 'cb_' + (++seq); callbacks[id] = callback; }
                  var text = (data === undefined || data === null) ? '' :
                    (typeof data === 'string' ? data : JSON.stringify(data));
                  $NATIVE_NAME.call(name, text, id);
                },
                _answer: function (id, data) {
                  var f = callbacks[id];
                  if (f) { delete callbacks[id]; f(data); }
                }
              };
              var e = document.createEvent('Events');
              e.initEvent('WebViewJavascriptBridgeReady');
              document.dispatchEvent(e);
            })();
        """.trimIndent()
    }
}
