/*
 * Runs one worker script in its own WebView and passes messages between that script and the app
 * service. The init block builds an HTML page that loads the framework worker.js and then the
 * given script. It loads that page with a base URL in the mini-app source directory, so relative
 * paths resolve there. Messages given to postMessage before the page finishes loading are queued
 * and run in order once onPageFinished fires. Messages from the script come back through the JS
 * bridge and are forwarded to the service tagged with the worker id, while resource requests under
 * the framework or mini-app source paths may be served from stream-loaded files.
 */
package com.syvonix.lib.applet.api.worker

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.PackageFileUtils
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.util.LinkedList
import org.json.JSONObject

class WorkerContainer(private val host: Host, private val workerId: Long, scriptPath: String, val readyCallback: ReadyCallback) {

    interface ReadyCallback {
        fun onReady()
    }

    /**
     * Set only in onPageFinished; it decides whether postMessage queues a delivery or runs it at
     * once.
     */
    private var pageLoaded = false
    private val activity = host.activity

    /**
     * Created on first access, which happens in setupWebView during init.
     */
    private val webView by lazy {
        WorkerWebView(activity, host.finAppConfig, host.finAppInfo.isDisableTbs)
    }

    /**
     * First-in, first-out list of deferred message deliveries, drained from the head when the page
     * finishes.
     */
    private val postWorkerMsgTasks by lazy { LinkedList<Runnable>() }

    /**
     * Read on each use with !!, so it throws if the host has no app service at the time a worker
     * message arrives.
     */
    private val service: AppService
        get() = host.appService!!

    init {

        // The framework script tag comes before the worker script, so worker.js loads first; its
        // relative path and scriptPath both resolve against the base URL passed below.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="content-type" content="text/html; charset=utf-8">
              <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
              <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
              <script charset="utf-8" src="../../../framework/script/worker.js" type="text/javascript"></script>
              <script charset="utf-8" src="$scriptPath" type="text/javascript"></script>
            </head>
            <body>
                Worker
            </body>
            </html>
        """

        // The client and bridge are installed before loading, so onPageFinished and bridge calls
        // are seen for this very load.
        setupWebView()

        val frameworkDir = host.appConfig.getMiniAppSourcePath(activity)
        // The trailing separator makes the directory itself the base, so the
        // "../../../framework/..." path is resolved relative to it.
        webView.loadDataWithBaseURL(FileUtils2.toFileUrl(frameworkDir) + File.separator, html, "text/html", "UTF-8", null)
    }

    private fun setupWebView() {
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView?, url: String?) {
                super.onPageFinished(webView, url)
                // onReady runs before pageLoaded is set, so a postMessage made from inside onReady
                // is queued and then run by the loop just below.
                readyCallback.onReady()
                pageLoaded = true
                // Tasks are removed from the head one at a time, so deliveries run in the order
                // they were posted.
                while (postWorkerMsgTasks.isNotEmpty()) {
                    postWorkerMsgTasks.removeAt(0).run()
                }
            }

            override fun shouldInterceptRequest(webView: IWebView?, url: String?): WebResourceResponse? {
                val finAppConfig = host.appConfig
                val miniAppSourcePath = finAppConfig.getMiniAppSourcePath(activity)
                if (url != null) {
                    val frameworkDir = finAppConfig.getFrameworkDir(activity).absolutePath
                    val streamLoadSwitch = PackageFileUtils.isStreamLoadEnabled(host.finAppInfo, activity)
                    // Framework files other than service.html are served from the stream-loaded
                    // framework file when stream loading is on and that file exists with non-zero
                    // length; otherwise default handling applies.
                    if (url.contains(frameworkDir) && !url.endsWith("service.html") && streamLoadSwitch) {
                        val destFrameworkFile = finAppConfig.getStreamLoadFrameworkFile(activity)
                        return if (destFrameworkFile.exists() && destFrameworkFile.length() > 0) {
                            PackageFileUtils.getStreamLoadFrameworkResponse(activity, url, finAppConfig)
                        } else {
                            super.shouldInterceptRequest(webView, url)
                        }
                    }
                    // Requests under the mini-app source path are served from the package only
                    // when the app id is marked as stream-loaded.
                    if (url.contains(miniAppSourcePath) && AppIdChecker.isStreamLoad(finAppConfig.appId)) {
                        return PackageFileUtils.getMiniAppSourceResponse(host, url, finAppConfig)
                    }
                    super.shouldInterceptRequest(webView, url)
                }
                return super.shouldInterceptRequest(webView, url)
            }
        })
        webView.setJSBridge(host, object : BaseJSBridge() {
            private val tag = "Worker"
            override fun getBridgeTag(): String {
                return tag
            }

            override fun handleAction(action: String, args: String?): String? {
                // Only "postWorkerMessage" with non-null args is forwarded, and the added workerId
                // field identifies this container to the service; every action returns null to the
                // script.
                if (args != null && action == "postWorkerMessage") {
                    val jsonArgs = JSONObject(args)
                    jsonArgs.put("workerId", workerId)
                    service.sendEvent("onWorkerMessage", jsonArgs)
                }
                return null
            }
        })
    }

    fun postMessage(data: JSONObject) {
        // Removing "workerId" changes the caller's JSONObject itself, not a copy.
        val action = {
            data.remove("workerId")
            notifyWorker("onWorkerMessage", data)
        }
        // Messages posted before the page has loaded are replayed in onPageFinished.
        if (pageLoaded.not()) {
            postWorkerMsgTasks.add(Runnable {
                action()
            })
        } else {
            action()
        }
    }

    /** Destroys the worker's WebView, which stops its script. */
    fun destroy() = webView.destroy()

    private fun notifyWorker(event: String, data: JSONObject) {
        // The event name and the JSON text of data are spliced into the script, so
        // subscribeHandler receives data as an object literal.
        webView.executeJavaScript("javascript:window.WorkerBridge.subscribeHandler('$event', $data)", null)
    }

    /**
     * FinWebView subclass whose only change is its tag; the third constructor argument is always
     * passed as false.
     */
    private class WorkerWebView(context: Context, appConfig: FinAppConfig, tbsDisabled: Boolean?) : FinWebView(context, appConfig, false, tbsDisabled) {
        override fun tag(): String {
            return "WorkerWebView"
        }
    }

}
