package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.PackageFileUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * An applet's service: its script context (the framework's service.html running the applet's
 * service.js) in a web view of its own. The script calls the runtime through the bridge
 * (ServiceJSBridgeNative: call an API with a callback id, publish an event to pages, send an event
 * to the runtime), and gets events and API answers through ServiceJSBridge.subscribeHandler /
 * invokeCallbackHandler.
 */
class AppService(private val host: Host) {

    val webView: FinWebView by lazy { FinWebView(host.activity, host.finAppConfig, false, host.finAppInfo.isDisableTbs) }

    val finAppInfo get() = host.finAppInfo

    /**
     * Runs [block] against the host app's process as its event channel: each call on the channel
     * goes there by name with its arguments (IFinAppAidlServer.recordEvent).
     */
    fun execHostChannel(name: String, block: (com.syvonix.lib.applet.report.HostEventChannel) -> Any?) = host.invokeAidlServerApi(name) {
        val server = this
        block(java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.syvonix.lib.applet.report.HostEventChannel::class.java)) { _, method, args ->
            server.recordEvent(method.name, com.syvonix.lib.applet.modules.common.gSon.toJson(args.orEmpty()))
        } as com.syvonix.lib.applet.report.HostEventChannel)
    }

    @Volatile
    private var ready = false

    fun isReady() = ready

    /** The bridge as the service script reaches it. */
    val bridge: BaseJSBridge = object : BaseJSBridge() {
        @JavascriptInterface
        override fun call(event: String, params: String?, callbackId: String) {
            host.activity.runOnUiThread { host.invokeApi(event, params, false, answer(host, event) { invokeCallback(callbackId, it) }) }
        }

        /** A sync API call: its answer is returned to the script at once. */
        @JavascriptInterface
        override fun callSync(event: String, params: String?): String? = host.invokeApiSync(event, params)

        /** The script's [event] to the pages of [viewIds] (a JSON array; all pages when empty). */
        @JavascriptInterface
        override fun publish(event: String, params: String?, viewIds: String?) {
            val ids = runCatching { JSONArray(viewIds ?: "[]") }.getOrElse { JSONArray() }
            host.activity.runOnUiThread {
                host.getPageManager()?.notifyPages(event, params, IntArray(ids.length()) { ids.optInt(it) })
            }
        }

        @JavascriptInterface
        override fun send(event: String, params: String?) {
            host.activity.runOnUiThread {
                if (event == "serviceReady" && !ready) {
                    ready = true
                    host.onAppServiceReady()
                }
            }
        }
    }

    /** Loads the framework's service page, which runs the applet's service script. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun start(frameworkDir: File, sourceDir: File) {
        webView.iWebView.addJavascriptInterface(bridge, "ServiceJSBridgeNative")
        val service = File(sourceDir, "service.js")
        val page = File(frameworkDir, "service.html")
        webView.loadDataWithBaseURL(
            android.net.Uri.fromFile(sourceDir).toString() + "/",
            if (page.isFile) page.readText() else "<script src=\"service.js\"></script>",
            "text/html", "utf-8", null
        )
        FLog.d(TAG, "service of ${host.appId}: ${service.exists()}")
    }

    /** The applet's script file [path] (in its package), to run in the service; null when it has none. */
    fun loadJsFile(path: String): String? =
        PackageFileUtils.readFile(host, path.trimStart('/'), host.appConfig.getMiniAppSourcePathWithoutSeparator(host.activity))?.let { String(it) }

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        host.activity.runOnUiThread {
            webView.executeJavaScript("ServiceJSBridge.subscribeHandler('$event',${params ?: "{}"},${viewId ?: 0})", callback)
        }
    }

    fun sendEvent(name: String, data: JSONObject) = sendToServiceJSBridge(name, data.toString(), 0, null)

    fun sendEvent(name: String, data: String) = sendToServiceJSBridge(name, data, 0, null)

    /** Answers the script's callback [callbackId] with [result]. */
    fun invokeCallback(callbackId: String?, result: JSONObject) = host.activity.runOnUiThread {
        webView.executeJavaScript("ServiceJSBridge.invokeCallbackHandler($callbackId,$result)", null)
    }

    companion object {
        private const val TAG = "AppService"

        /** An API's answer to a script's call of [event] (ok or fail, as the script reads it), handed to [reply]; its screens start from [host]'s. */
        fun answer(host: Host, event: String, reply: (JSONObject) -> Unit) = object : ICallback {
            override fun onSuccess(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "$event:ok"))
            override fun onFail(result: JSONObject?) = reply(com.syvonix.lib.applet.api.failAnswer(event, result))
            override fun onFail() = reply(JSONObject().put("errMsg", "$event:fail"))
            override fun startActivity(intent: android.content.Intent) = host.activity.startActivity(intent)
            override fun startActivityForResult(intent: android.content.Intent, requestCode: Int) =
                host.activity.startActivityForResult(intent, requestCode)
        }
    }
}
