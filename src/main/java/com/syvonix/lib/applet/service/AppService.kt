package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.File

/**
 * An applet's service: its script context (the framework's service.html running the applet's
 * service.js) in a web view of its own. The script calls the runtime through the bridge
 * (ServiceJSBridgeNative: call an API with a callback id, send an event), and gets events and API
 * answers through ServiceJSBridge.subscribeHandler / invokeCallbackHandler.
 */
class AppService(private val host: Host, private val listener: Listener) {

    interface Listener {
        /** The script asked for the API [event]; [callback] takes its answer. */
        fun onInvokeApi(event: String, params: String?, callback: ICallback)

        /** The script sent [event] (serviceReady when it started). */
        fun onServiceEvent(event: String, params: String?)
    }

    val webView: WebView by lazy { WebView(host.activity) }

    @Volatile
    private var ready = false

    fun isReady() = ready

    /** The bridge as the service script reaches it. */
    val bridge: BaseJSBridge = object : BaseJSBridge() {
        @JavascriptInterface
        override fun call(event: String, params: String?, callbackId: String) {
            host.activity.runOnUiThread { listener.onInvokeApi(event, params, answer(event, callbackId)) }
        }

        @JavascriptInterface
        override fun send(event: String, params: String?) {
            host.activity.runOnUiThread {
                if (event == "serviceReady") ready = true
                listener.onServiceEvent(event, params)
            }
        }
    }

    /** Loads the framework's service page, which runs the applet's service script. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun start(frameworkDir: File, sourceDir: File) {
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.addJavascriptInterface(bridge, "ServiceJSBridgeNative")
        val service = File(sourceDir, "service.js")
        val page = File(frameworkDir, "service.html")
        webView.loadDataWithBaseURL(
            android.net.Uri.fromFile(sourceDir).toString() + "/",
            if (page.isFile) page.readText() else "<script src=\"service.js\"></script>",
            "text/html", "utf-8", null
        )
        FLog.d(TAG, "service of ${host.appId}: ${service.exists()}")
    }

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        webView.evaluateJavascript("ServiceJSBridge.subscribeHandler('$event',${params ?: "{}"},${viewId ?: 0})", callback)
    }

    fun sendEvent(name: String, data: JSONObject) = sendToServiceJSBridge(name, data.toString(), 0, null)

    /** An API's answer, as the script's callback [callbackId] gets it. */
    private fun answer(event: String, callbackId: String) = object : ICallback {
        override fun onSuccess(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "$event:ok"))
        override fun onFail(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "$event:fail"))
        override fun onFail() = reply(JSONObject().put("errMsg", "$event:fail"))
        override fun startActivity(intent: android.content.Intent) = host.activity.startActivity(intent)
        override fun startActivityForResult(intent: android.content.Intent, requestCode: Int) =
            host.activity.startActivityForResult(intent, requestCode)

        private fun reply(result: JSONObject) = host.activity.runOnUiThread {
            webView.evaluateJavascript("ServiceJSBridge.invokeCallbackHandler($callbackId,$result)", null)
        }
    }

    companion object {
        private const val TAG = "AppService"
    }
}
