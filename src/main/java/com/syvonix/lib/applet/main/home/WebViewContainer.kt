/*
 * Hosts an applet's web view inside a plain frame layout and drives it for games and offline web
 * pages. loadGameFrame or loadPage configures the web view, registers the lifecycle observer and
 * adds the view to the layout; once the view is a child of the layout, later calls to either
 * method return early. For games, prepareGameLayout reads game.json, and if the controller accepts
 * it, waits for the layout to settle before injecting game.js; otherwise game.js is injected at
 * once. Script calls arrive through the bridge listener and go to the controller or the screen
 * event listener, and sub-package progress is sent back to the page as events.
 */
package com.syvonix.lib.applet.main.home

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ScreenEventListener
import com.syvonix.lib.applet.jsbridge.BaseJSBridge
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.JsInjector
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.PackageFileUtils
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.HashMap
import org.json.JSONObject

class WebViewContainer(
    activity: FinAppHomeActivity,
    private val host: AppHost,
    private val callback: ScreenEventListener
) : BaseHomeBridge(activity) {

    /**
     * Root view returned by rootLayout; isWebViewAttached checks whether the web view is among its
     * children.
     */
    private val container: ViewGroup = FrameLayout(activity)

    /**
     * Obtained from the runtime's web view manager on first access of webView; every later access
     * returns the same instance, so configuration, lifecycle calls and destroy all act on the one
     * view that is shown.
     */
    private val webViewLazy = lazy {
        host.appletRuntime().webViewManager.obtainWebView(host.finAppInfo)
    }

    val webView by webViewLazy

    /**
     * Receives calls from page scripts once configureWebView installs it with setJSBridge.
     */
    private val bridgeListener = object : BaseJSBridge() {

        private val bridgeTag = "WebViewContainer"

        override fun publish(subscribeHandler: String?, data: String?, callbackId: String?) {
            // Only the game-service-ready notification does anything; gameConfigUpdate is matched
            // and dropped, and any other name, or null, falls through the same way.
            when (subscribeHandler) {
                "custom_event_gameConfigUpdate" -> {
                    // Ignored by this container
                }
                "custom_event_gameServiceReady" -> {
                    controller.onGameServiceReady()
                }
            }
        }

        override fun invokeCallback(callbackId: String?, data: String?) {
            // Answers the page by running a script that calls
            // ServiceJSBridge.invokeCallbackHandler with both values spliced in unquoted, so data
            // must already be a valid script expression. For example, callbackId 3 and data
            // {"ok":true} yield invokeCallbackHandler(3,{"ok":true}).
            webView.injectJsFun(
                "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$data)"
            )
        }

        override fun getBridgeTag(): String {
            return bridgeTag
        }

        override fun invokeSync(event: String?, params: String?): String {
            // Wraps the event name and params into an Event and returns the listener's string
            // answer as the synchronous result.
            return callback.handleSync(Event(event, params))
        }

        override fun invokeAsync(subscribeHandler: String?, data: String?, jsObjectId: String?) {
            // Passes the bridge itself, so the listener can answer later through invokeCallback.
            callback.handleAsync(Event(subscribeHandler, data, jsObjectId), this)
        }
    }

    /**
     * Added to the host lifecycle by the load methods, so pause, resume and destroy reach the web
     * view from then on.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onDestroy() {
            webView.destroy()
            super.onDestroy()
        }

        override fun onPause() {
            webView.onPause()
        }

        override fun onResume() {
            webView.onResume()
        }
    }

    /**
     * Runs only on the first successful load, because both load methods return early once the view
     * is attached. It turns off scrolling effects, enables JavaScript and file-URL access for the
     * local pages, installs the bridge and sets the client that intercepts requests.
     */
    private fun configureWebView() {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.setScrollBarEnabled(false, false)
        webView.settings.apply {
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            javaScriptEnabled = true
        }

        webView.setJSBridge(host, bridgeListener)

        webView.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: IWebView?,
                url: String?
            ): WebResourceResponse? {
                // A resource resolved by FinFileResourceUtil takes priority over every rule below.
                FinFileResourceUtil.getFinFileResource(host, url)?.let { return it }

                val appConfig = host.getAppConfig()
                // finfile URLs are mapped to a local path by the app config and served from disk;
                // whatever loadFileResponse returns, including null for an absent file, is
                // returned directly, with no fallback to super.
                if (url?.startsWith("finfile://") == true) {
                    val localFile = appConfig.getFinFileAbsolutePath(
                        activity, url!!
                    )
                    val file = File(localFile)
                    return loadFileResponse(file)
                } else if (url != null) {
                    val absolutePath =
                        appConfig.getFrameworkDir(activity).absolutePath
                    val miniappSourcePath = appConfig.getMiniAppSourcePath(activity)
                    val isLoad =
                        PackageFileUtils.isStreamLoadEnabled(host.finAppInfo, activity)
                    // URLs containing the framework directory path are served from the
                    // stream-loaded framework file when stream loading is enabled. URLs containing
                    // the miniapp source path are served through the stream loader when the appId
                    // uses stream loading. Any other URL reaches the default handling.
                    when {
                        url.contains(
                            absolutePath
                        ) && isLoad -> {
                            val file =
                                appConfig.getStreamLoadFrameworkFile(activity)
                            // An absent or zero-length framework file sends the request to the
                            // default handling instead.
                            return if (file.exists() && file.length() > 0L) {
                                PackageFileUtils.getStreamLoadFrameworkResponse(
                                    activity, url, appConfig
                                )
                            } else {
                                super.shouldInterceptRequest(view, url)
                            }
                        }
                        url.contains(miniappSourcePath) && AppIdChecker.isStreamLoad(host.appId) -> {
                            return PackageFileUtils.getMiniAppSourceResponse(
                                host, url, appConfig
                            )
                        }
                        else -> super.shouldInterceptRequest(view, url)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: IWebView?, url: String?) {
                super.onPageFinished(view, url)
                // Every finished page load, including later navigations, calls the host's page
                // load handler with null and false.
                host.pageLoadHandler().onPageLoaded(null, false)
            }

            // Streams the file with a MIME type derived from its path and UTF-8 encoding, with
            // headers that allow any origin and the Content-Type header and turn caching off.
            // Returns null when the path is not an existing regular file or cannot be opened.
            private fun loadFileResponse(file: File): WebResourceResponse? {
                if (file.exists() && file.isFile) {
                    return try {
                        val contentType = FileUtils2.getMimeType(file.absolutePath)
                        val webResourceResponse = WebResourceResponse(
                            contentType, "UTF-8",
                            FileInputStream(file)
                        )
                        val headers = HashMap<String, String>()
                        headers["Access-Control-Allow-Origin"] = "*"
                        headers["Access-Control-Allow-Headers"] = "Content-Type"
                        headers["Cache-Control"] = "no-store, no-cache"
                        webResourceResponse.responseHeaders = headers

                        webResourceResponse
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    FLog.e("WebViewContainer", "file is not exists:${file.absolutePath}")
                    return null
                }
            }
        }
    }

    /**
     * For stream-loaded applets, game.js is resolved into place first. The script is added by
     * calling the page's injectHtml with a script tag whose src is the file's absolute path. The
     * controller is notified only when the file exists; a missing file is only logged.
     */
    private fun injectGameJsWithHtml() {
        if (AppIdChecker.isStreamLoad(host.appId)) {
            PackageFileUtils.resolvePackageFile(host, "game.js")
        }
        val gameJsFile = host.getAppConfig().getGameJsFile(activity)
        if (gameJsFile.exists()) {
            val path = gameJsFile.absolutePath
            val url = "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"$path\"></script>'})"
            webView.injectJsFun(url)
            controller.onGameJsInjected()
        } else {
            FLog.d("WebViewContainer", "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    /**
     * Returns true only when game.json exists, parses, and the controller's applyGameConfig
     * accepts it. A missing file or a parse exception returns false, which makes prepareGameLayout
     * inject game.js at once.
     */
    private fun loadGameConfig(): Boolean {
        if (AppIdChecker.isStreamLoad(host.appId)) {
            PackageFileUtils.resolvePackageFile(host, "game.json")
        }
        val file = host.getAppConfig().getGameJsonFile(activity)
        if (file.exists()) {
            val text = file.readText()
            val config = try {
                getGSon().fromJson(text, GameConfig::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
            return controller.applyGameConfig(config)
        }
        return false
    }

    override val rootLayout: ViewGroup
        get() = container

    override fun executeJavaScript(js: String, callback: ValueCallback<String>?) {
        webView.executeJavaScript(js, callback)
    }

    /**
     * Returns early once the web view is in the layout, so repeated calls neither reconfigure it
     * nor register the lifecycle observer a second time.
     */
    override fun loadGameFrame() {
        if (isWebViewAttached) {
            return
        }
        configureWebView()
        host.getLifecycleRegistry().addObserver(lifecycleObserver)
        val appConfig = host.getAppConfig()
        val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
        // The game frame page comes from the framework package when readFrameworkFile finds it;
        // otherwise it comes from the framework file the app config points to on disk.
        val html = PackageFileUtils.readFrameworkFile(
            activity, host.finAppInfo,
            "script/game-frame.html"
        )?.toString(Charsets.UTF_8) ?: appConfig.getFrameworkGameFrameHtml(
            activity
        ).readText()
        // Relative paths in the page resolve against the miniapp source directory; the trailing
        // separator makes the base a directory URL.
        val base = "${FileUtils2.toFileUrl(miniAppSourcePath)}${File.separator}"
        val hostInfo = JsInjector.buildHostInfo(host)
        val launchParamsJsonObj: JSONObject? = host.launchExtras()?.launchParams()
        // The page HTML is combined with the host info and the launch parameters, which may be
        // null, before loading.
        val fullHtml = webView.buildHtml(html, launchParamsJsonObj, hostInfo)
        webView.loadDataWithBaseURL(
            base,
            fullHtml,
            "text/html",
            "UTF-8",
            null
        )
        // Adding the view last is what makes isWebViewAttached true for later calls.
        rootLayout.addView(webView)
    }

    /** Shows the page [url] (an offline web applet's) in the container's web view. */
    fun loadPage(url: String) {
        // This is the same run-once guard as loadGameFrame, so the URL is loaded only on the first
        // call.
        if (isWebViewAttached) {
            return
        }
        configureWebView()
        host.getLifecycleRegistry().addObserver(lifecycleObserver)
        webView.loadUrl(url)
        rootLayout.addView(webView)
    }

    /**
     * With an accepted game config, game.js injection waits until the layout settles or the screen
     * size changes. If no layout change arrives within 200 ms, the delayed runnable injects it
     * anyway.
     */
    override fun prepareGameLayout() {
        if (loadGameConfig()) {
            val configuration = activity.resources.configuration
            // Screen size in dp when the config was applied; later layout passes are compared
            // against it.
            val size = Size(configuration.screenWidthDp, configuration.screenHeightDp)
            val onLayoutChangeListener = LayoutChangeListener(size)
            rootLayout.addOnLayoutChangeListener(onLayoutChangeListener)
            MainHandler.get().postDelayed(onLayoutChangeListener.delayedRunnable, 200L)
        } else {
            injectGameJsWithHtml()
        }
    }

    /**
     * True once the web view is a direct child of the container. Reading this also creates the web
     * view through the lazy initializer if it does not exist yet.
     */
    override val isWebViewAttached: Boolean
        get() = rootLayout.indexOfChild(webView) >= 0

    /**
     * Sends the page an onLoadSubPackageTaskStateChange event whose data is a JSON text holding
     * taskId, state and moduleName.
     */
    override fun onSubPackageTaskState(taskId: Int, moduleName: String, state: String) {
        JSONObject()
            .put("taskId", taskId)
            .put("state", state)
            .put("moduleName", moduleName).let {
                webView.sendEvent("onLoadSubPackageTaskStateChange", it.toString(), 0)
            }
    }

    /**
     * Uses the same page event as state changes, with state set to progressUpdate and the
     * percentage and byte counts added.
     */
    override fun onSubPackageProgress(
        taskId: Int, moduleName: String, progress: Int,
        totalBytesWritten: Int, totalBytesExpectedToWrite: Int
    ) {
        JSONObject()
            .put("taskId", taskId)
            .put("moduleName", moduleName)
            .put("state", "progressUpdate")
            .put("progress", progress)
            .put("totalBytesWritten", totalBytesWritten)
            .put("totalBytesExpectedToWrite", totalBytesExpectedToWrite)
            .let {
                webView.sendEvent("onLoadSubPackageTaskStateChange", it.toString(), 0)
            }
    }

    /**
     * Runs the file's whole text as script in the page; a missing path or a directory is skipped
     * without any message.
     */
    override fun injectScriptFile(file: File) {
        if (file.exists() && file.isFile) {
            webView.injectJsFun(file.readText())
        }
    }

    /**
     * The callback gets null right away when the applet has no avatar URL, and null again if the
     * image fails to load; this method does not use circleCrop.
     */
    override fun loadAvatar(circleCrop: Boolean, function: (Bitmap?) -> Unit) {
        val avatarUrl = host.finAppInfo.appAvatar
        if (avatarUrl.isNullOrEmpty()) {
            function(null)
            return
        }
        ImageLoader.get(activity).load(avatarUrl, BitmapCallbackAdapter(function))
    }

    /**
     * Debounces layout changes. Each layout pass at an unchanged size pushes injection another 100
     * ms out, and a changed screen size injects at once. In both cases the listener is removed and
     * the pending runnable is either cancelled or has already run, so this listener injects
     * game.js once.
     */
    private inner class LayoutChangeListener(
        private val size: Size
    ) : View.OnLayoutChangeListener {
        // Fires once the layout has stopped changing
        val delayedRunnable: Runnable = Runnable {
            // Inside this lambda, this is the enclosing LayoutChangeListener, so the listener
            // removes itself before injecting.
            rootLayout.removeOnLayoutChangeListener(this)
            injectGameJsWithHtml()
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val newConfiguration = activity.resources.configuration
            val newSize = Size(newConfiguration.screenWidthDp, newConfiguration.screenHeightDp)
            // For example, a screen measured at 360 by 640 dp during setup and 640 by 360 dp now
            // counts as a change and injects at once.
            if (newSize != size) {
                rootLayout.removeOnLayoutChangeListener(this)
                MainHandler.get().removeCallbacks(delayedRunnable)
                injectGameJsWithHtml()
            } else {
                // Same size: the 100 ms quiet period starts again from this layout pass.
                MainHandler.get().removeCallbacks(delayedRunnable)
                MainHandler.get().postDelayed(delayedRunnable, 100L)
            }
        }
    }

    /**
     * Maps the image loader's success and failure callbacks onto one function that takes a
     * nullable bitmap.
     */
    private class BitmapCallbackAdapter(
        private val function: (Bitmap?) -> Unit
    ) : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            function(bitmap)
        }

        override fun onLoadFailure() {
            function(null)
        }
    }

    companion object
}
