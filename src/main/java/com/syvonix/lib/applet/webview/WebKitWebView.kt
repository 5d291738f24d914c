/*
 * Adapts the platform android.webkit.WebView to the IWebView interface, so callers work with one
 * type and every client callback receives this wrapper rather than the platform view. The platform
 * view is created lazily through an anonymous subclass that decides touch handling. While the
 * touchable flag is set, it intercepts touches from its children. A press that lands on a visible
 * CoverView inside a registered hole container is declined. addToInnerView registers those
 * containers, placing hole views behind a transparent WebView in its parent. Client adapters
 * forward each platform callback, wrapping handler and error objects in small private adapters,
 * and loads and script calls check a destroyed flag that only setDestroyed changes.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.page.components.coverview.view.CoverView
import com.syvonix.lib.applet.page.embedded.widget.hole.ViewHoleUtils
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

class WebKitWebView(context: Context, private val config: FinAppConfig) : IWebView {

    /**
     * Built on the first read of nativeWebView, so every member that reads nativeWebView creates
     * the platform view if it does not exist yet, destroy() included. The subclass only changes
     * touch and scroll handling.
     */
    private val webViewLazy = lazy<android.webkit.WebView> {
        object : android.webkit.WebView(context) {

            /**
             * While setWebViewShouldBeTouched(true) is in effect, every touch is taken away from
             * child views added through addToInnerView and delivered to this view's onTouchEvent
             * instead.
             */
            override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
                if (this@WebKitWebView.isWebViewShouldBeTouched()) {
                    return true
                }

                return super.onInterceptTouchEvent(ev)
            }

            /**
             * Forwards the new and old scroll offsets to the listener from setOnScrollListener
             * after the platform has handled them; with a null listener nothing else is notified.
             */
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                super.onScrollChanged(l, t, oldl, oldt)

                this@WebKitWebView.scrollListener?.onScrollChanged(l, t, oldl, oldt)
            }

            override fun onTouchEvent(event: MotionEvent?): Boolean {
                // The flag is cleared on every event, so only an ACTION_DOWN can set it; MOVE and
                // UP events of a gesture therefore always reach super.
                this@WebKitWebView.touchInProgress = false
                when (event?.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Ending a gesture also ends interception, so a flag set through
                        // setWebViewShouldBeTouched lasts until the current gesture finishes.
                        this@WebKitWebView.setWebViewShouldBeTouched(false)
                    }
                    MotionEvent.ACTION_DOWN -> {
                        // Example: a press at raw point (120, 300) with a visible CoverView whose
                        // rect is (100, 250)-(200, 350) gives true. Returning false for
                        // ACTION_DOWN means, under standard Android dispatch, this view is not
                        // sent the rest of that gesture.
                        val ret = this@WebKitWebView.dispatchHoleTouch(event)
                        this@WebKitWebView.touchInProgress = ret
                    }
                }

                // A touch that lands on a cover view is left to that view
                return if (this@WebKitWebView.touchInProgress) {
                    false
                } else {
                    super.onTouchEvent(event)
                }
            }
        }
    }

    private val nativeWebView get() = webViewLazy.value

    /**
     * Holds hole containers registered by addToInnerView. The list is created lazily, but
     * dispatchHoleTouch reads it on every press, so the first ACTION_DOWN creates an empty list.
     * Nothing in this class removes entries.
     */
    private val supportHoleRenderViewsLazy = lazy { mutableListOf<ViewGroup>() }

    private val supportHoleRenderViews by supportHoleRenderViewsLazy

    /**
     * Written only inside onTouchEvent; true means the current ACTION_DOWN hit a cover view and is
     * being declined.
     */
    private var touchInProgress = false

    /**
     * Read through isDestroyed to skip loads, script calls and JavaScript interface registration.
     * destroy() does not change it; only setDestroyed does.
     */
    private var destroyed = false

    /**
     * Backs isWebViewShouldBeTouched. It is set from outside through setWebViewShouldBeTouched and
     * cleared by ACTION_UP or ACTION_CANCEL in onTouchEvent.
     */
    private var webViewTouchable = false

    private var scrollListener: IWebView.ScrollChangeListener? = null

    /**
     * Kept so getWebViewClient can return what the caller passed; the platform view holds the
     * adapter built in setWebViewClient, not this object.
     */
    private var webViewClient: WebViewClient? = null
    /**
     * Lets clients answer HTTP auth requests through the library's HttpAuthHandler type; each call
     * goes straight to the platform handler.
     */
    private class HttpAuthHandlerWrapper(private val target: android.webkit.HttpAuthHandler) : HttpAuthHandler {
        override fun useHttpAuthUsernamePassword() = target.useHttpAuthUsernamePassword()

        override fun cancel() = target.cancel()

        override fun proceed(username: String?, password: String?) = target.proceed(username, password)
    }

    /**
     * Exposes the platform renderer-exit detail through the library's own RenderProcessGoneDetail
     * type, forwarding both queries unchanged.
     */
    private class RenderProcessGoneDetailWrapper(private val target: RenderProcessGoneDetail) : com.syvonix.lib.applet.webview.RenderProcessGoneDetail {
        override fun rendererPriorityAtExit(): Int = target.rendererPriorityAtExit()

        override fun didCrash(): Boolean = target.didCrash()
    }

    /**
     * The platform may pass a null error; the code then reads as -1 and the description as null.
     */
    private class WebResourceErrorWrapper(private val target: android.webkit.WebResourceError?) : WebResourceError {
        override fun getErrorCode(): Int = target?.errorCode ?: -1
        override fun getDescription(): CharSequence? = target?.description
    }

    /**
     * With a null platform handler, both proceed and cancel do nothing.
     */
    private class SslErrorHandlerWrapper(private val target: android.webkit.SslErrorHandler?) : SslErrorHandler {
        override fun proceed() = target?.proceed() ?: Unit

        override fun cancel() = target?.cancel() ?: Unit
    }

    /**
     * Forwards results to the caller's callback; a null callback drops the value.
     */
    private class StringValueCallbackWrapper(private val callback: ValueCallback<String>?) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }


    /**
     * Same role as webViewClient: returned by getWebChromeClient, while the platform view holds an
     * adapter around it.
     */
    private var webChromeClient: WebChromeClient? = null

    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(impl: Any, name: String) {
        // Once the view is marked destroyed, the registration is skipped with a warning instead of
        // reaching the platform view.
        if (isDestroyed()) {
            FLog.w(TAG, "addJavascriptInterface return, webView destroyed")
            return
        }
        nativeWebView.addJavascriptInterface(impl, name)
    }

    override fun saveWebArchive(filename: String) {
        nativeWebView.saveWebArchive(filename)
    }

    /**
     * Renderer priority calls need API 26 (Android O). Below that, this setter does nothing and
     * the two getters return 0 and false.
     */
    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nativeWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
        }
    }

    /**
     * getInnerView and getWebView both return the same platform view, creating it if needed.
     */
    override fun getInnerView(): View {
        return nativeWebView
    }

    override fun getWebView(): View {
        return nativeWebView
    }

    override fun getRendererRequestedPriority(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nativeWebView.rendererRequestedPriority
        } else {
            0
        }
    }

    /**
     * Copies type and extra into the library's HitTestResult, so callers never hold the platform
     * object.
     */
    override fun hitTestResult(): HitTestResult {
        val hitTestResult = nativeWebView.hitTestResult
        return HitTestResult(hitTestResult.type, hitTestResult.extra)
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nativeWebView.rendererPriorityWaivedWhenNotVisible
        } else {
            false
        }
    }

    /**
     * The caller's client is stored for getWebChromeClient. A null client clears the platform
     * chrome client. Otherwise an adapter forwards each overridden callback, with this wrapper in
     * place of the platform WebView.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        webChromeClient = client
        nativeWebView.webChromeClient = if (client == null) null else object : android.webkit.WebChromeClient() {
            override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
                client.onProgressChanged(this@WebKitWebView, newProgress)
            }

            override fun onCreateWindow(view: android.webkit.WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                return client.onCreateWindow(this@WebKitWebView, isDialog, isUserGesture, resultMsg)
            }

            override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
                client.onReceivedTitle(this@WebKitWebView, title)
            }

            override fun onJsConfirm(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                // JavaScript dialog results pass through JsResultWrapper.wrap before reaching the
                // client; alert, confirm, prompt and beforeunload all follow this path.
                return client.onJsConfirm(this@WebKitWebView, url, message, JsResultWrapper.wrap(result))
            }

            override fun onJsBeforeUnload(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                return client.onJsBeforeUnload(this@WebKitWebView, url, message, JsResultWrapper.wrap(result))
            }

            override fun onShowFileChooser(webView: android.webkit.WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?): Boolean {
                return client.onShowFileChooser(this@WebKitWebView, filePathCallback, fileChooserParams)
            }

            override fun onJsPrompt(view: android.webkit.WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                return client.onJsPrompt(this@WebKitWebView, url, message, defaultValue, JsResultWrapper.wrap(result))
            }

            override fun onReceivedIcon(view: android.webkit.WebView?, icon: Bitmap?) {
                client.onReceivedIcon(this@WebKitWebView, icon)
            }

            override fun onJsAlert(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                return client.onJsAlert(this@WebKitWebView, url, message, JsResultWrapper.wrap(result))
            }

            override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
                return client.onConsoleMessage(cm)
            }

            // The older three-argument console callback becomes a ConsoleMessage with level TIP,
            // so the client only handles the ConsoleMessage form; its boolean result is dropped
            // here.
            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
                client.onConsoleMessage(ConsoleMessage(message, sourceID, lineNumber, ConsoleMessage.MessageLevel.TIP))
            }

            override fun onReceivedTouchIconUrl(view: android.webkit.WebView?, url: String?, precomposed: Boolean) {
                client.onReceivedTouchIconUrl(this@WebKitWebView, url, precomposed)
            }

            override fun onHideCustomView() {
                client.onHideCustomView()
            }

            override fun onRequestFocus(view: android.webkit.WebView?) {
                client.onRequestFocus(this@WebKitWebView)
            }

            // Callbacks such as this one have no WebView argument and forward their platform
            // objects to the client unchanged.
            override fun onPermissionRequest(request: PermissionRequest?) {
                client.onPermissionRequest(request)
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                return client.getDefaultVideoPoster()
            }

            override fun onCloseWindow(window: android.webkit.WebView?) {
                client.onCloseWindow(this@WebKitWebView)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                client.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                client.onPermissionRequestCanceled(request)
            }

            override fun getVideoLoadingProgressView(): View? {
                return client.getVideoLoadingProgressView()
            }

            override fun onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt()
            }

            override fun onJsTimeout(): Boolean {
                return client.onJsTimeout()
            }

            override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) {
                client.getVisitedHistory(callback)
            }

            override fun onShowCustomView(view: View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
                client.onShowCustomView(view, callback)
            }

            override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
                client.onShowCustomView(view, requestedOrientation, callback)
            }

            override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater?) {
                client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
            }

        }
    }

    /**
     * A null client installs a plain platform WebViewClient rather than null, so the view keeps
     * default handling, while getWebViewClient then returns null.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            nativeWebView.webViewClient = android.webkit.WebViewClient()
            webViewClient = client
            return
        }
        // Each platform callback is forwarded with this wrapper as the view. SSL, HTTP auth,
        // renderer-gone and resource-error objects are wrapped, so clients see the library's
        // types.
        nativeWebView.webViewClient = object : android.webkit.WebViewClient() {

            override fun onReceivedHttpError(view: android.webkit.WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                client.onReceivedHttpError(this@WebKitWebView, request, errorResponse)
            }

            override fun onFormResubmission(view: android.webkit.WebView?, dontResend: Message?, resend: Message?) {
                client.onFormResubmission(this@WebKitWebView, dontResend, resend)
            }

            override fun onReceivedSslError(view: android.webkit.WebView?, handler: android.webkit.SslErrorHandler?, error: SslError?) {
                client.onReceivedSslError(this@WebKitWebView, SslErrorHandlerWrapper(handler), error)
            }

            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                client.onPageStarted(this@WebKitWebView, url, favicon)
            }

            override fun onUnhandledKeyEvent(view: android.webkit.WebView?, event: KeyEvent?) {
                client.onUnhandledKeyEvent(this@WebKitWebView, event)
            }

            override fun onReceivedLoginRequest(view: android.webkit.WebView?, realm: String?, account: String?, args: String?) {
                client.onReceivedLoginRequest(this@WebKitWebView, realm, account, args)
            }

            // Both the request and the string overloads are forwarded, so a client receives
            // whichever one the platform calls; the same holds for shouldInterceptRequest below.
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: WebResourceRequest?): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebView, request)
            }

            override fun shouldOverrideKeyEvent(view: android.webkit.WebView?, event: KeyEvent?): Boolean {
                return client.shouldOverrideKeyEvent(this@WebKitWebView, event)
            }

            override fun doUpdateVisitedHistory(view: android.webkit.WebView?, url: String?, isReload: Boolean) {
                client.doUpdateVisitedHistory(this@WebKitWebView, url, isReload)
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                client.onPageFinished(this@WebKitWebView, url)
            }

            override fun onTooManyRedirects(view: android.webkit.WebView?, cancelMsg: Message?, continueMsg: Message?) {
                client.onTooManyRedirects(this@WebKitWebView, cancelMsg, continueMsg)
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String?): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebView, url)
            }

            override fun onReceivedClientCertRequest(view: android.webkit.WebView?, request: ClientCertRequest?) {
                client.onReceivedClientCertRequest(this@WebKitWebView, request)
            }

            override fun onReceivedError(view: android.webkit.WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                client.onReceivedError(this@WebKitWebView, errorCode, description, failingUrl)
            }

            override fun onScaleChanged(view: android.webkit.WebView?, oldScale: Float, newScale: Float) {
                client.onScaleChanged(this@WebKitWebView, oldScale, newScale)
            }

            override fun onReceivedHttpAuthRequest(view: android.webkit.WebView?, handler: android.webkit.HttpAuthHandler, host: String?, realm: String?) {
                client.onReceivedHttpAuthRequest(this@WebKitWebView, HttpAuthHandlerWrapper(handler), host, realm)
            }

            override fun onLoadResource(view: android.webkit.WebView?, url: String?) {
                client.onLoadResource(this@WebKitWebView, url)
            }

            override fun shouldInterceptRequest(view: android.webkit.WebView?, url: String?): WebResourceResponse? {
                return client.shouldInterceptRequest(this@WebKitWebView, url)
            }

            override fun onRenderProcessGone(view: android.webkit.WebView?, detail: RenderProcessGoneDetail): Boolean {
                return client.onRenderProcessGone(this@WebKitWebView, RenderProcessGoneDetailWrapper(detail))
            }

            override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest?): WebResourceResponse? {
                return client.shouldInterceptRequest(this@WebKitWebView, request)
            }

            override fun onPageCommitVisible(view: android.webkit.WebView?, url: String?) {
                client.onPageCommitVisible(this@WebKitWebView, url)
            }

            // A null platform error still reaches the client as a wrapper, whose code then reads
            // -1.
            override fun onReceivedError(view: android.webkit.WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
                client.onReceivedError(this@WebKitWebView, request, WebResourceErrorWrapper(error))
            }

        }
        webViewClient = client
    }

    override fun getWebViewClient(): WebViewClient? {
        return webViewClient
    }

    /**
     * Always false in this implementation, as isTbsWebView is.
     */
    override fun isUseX5Core(): Boolean {
        return false
    }

    override fun getTitle(): String? {
        return nativeWebView.title
    }

    override fun getCertificate(): SslCertificate? {
        return nativeWebView.certificate
    }

    /**
     * Only destroys the platform view. The destroyed flag keeps its value until setDestroyed is
     * called, so guarded calls are not blocked by this call alone.
     */
    override fun destroy() {
        nativeWebView.destroy()
    }

    override fun setCertificate(certificate: SslCertificate?) {
        nativeWebView.certificate = certificate
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        nativeWebView.setHorizontalScrollbarOverlay(overlay)
    }

    /**
     * The destroyed flag is checked once before posting and again inside the block, because
     * setDestroyed may be called between posting and the block running.
     */
    override fun executeJavaScript(script: String?, resultCallback: ValueCallback<String>?) {
        if (isDestroyed()) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }

        MainHandler.runOnMainThread {
            if (isDestroyed()) {
                FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
                return@runOnMainThread
            }
            // script must be non-null here, or the !! throws inside the block. The result goes to
            // resultCallback, or is dropped if that is null.
            nativeWebView.evaluateJavascript(script!!, object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    resultCallback?.onReceiveValue(value)
                }
            })
        }
    }

    override fun getOriginalUrl(): String? {
        return nativeWebView.originalUrl
    }

    override fun stopLoading() {
        nativeWebView.stopLoading()
    }

    override fun reload() {
        nativeWebView.reload()
    }

    override fun getFavicon(): Bitmap? {
        return nativeWebView.favicon
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        nativeWebView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun pauseTimers() {
        nativeWebView.pauseTimers()
    }

    override fun getWebChromeClient(): WebChromeClient? {
        return webChromeClient
    }

    override fun clearSslPreferences() {
        nativeWebView.clearSslPreferences()
    }

    override fun clearFormData() {
        nativeWebView.clearFormData()
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        nativeWebView.setNetworkAvailable(networkUp)
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return nativeWebView.isPrivateBrowsingEnabled
    }

    override fun restoreState(inState: Bundle): WebBackForwardList? {
        return nativeWebView.restoreState(inState)
    }

    /**
     * A wrapper is installed even for a null listener, so the platform always has a listener
     * object; with null, each download callback does nothing.
     */
    override fun setDownloadListener(listener: DownloadListener?) {
        nativeWebView.setDownloadListener(DownloadListenerWrapper(listener))
    }

    override fun getSettings(): WebSettings {
        return nativeWebView.settings
    }

    override fun removeJavascriptInterface(name: String) {
        nativeWebView.removeJavascriptInterface(name)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        nativeWebView.setVerticalScrollbarOverlay(overlay)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        nativeWebView.flingScroll(vx, vy)
    }

    override fun copyBackForwardList(): WebBackForwardList {
        return nativeWebView.copyBackForwardList()
    }

    /**
     * The !! here and in documentHasImages, requestImageRef, saveWebArchive and the load methods
     * throws NullPointerException on a null argument before the platform method runs.
     */
    override fun createPrintDocumentAdapter(documentName: String?): Any {
        return nativeWebView.createPrintDocumentAdapter(documentName!!)
    }

    override fun documentHasImages(response: Message?) {
        nativeWebView.documentHasImages(response!!)
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return nativeWebView.overlayHorizontalScrollbar()
    }

    override fun getContentHeight(): Int {
        return nativeWebView.contentHeight
    }

    override fun canZoomOut(): Boolean {
        return nativeWebView.canZoomOut()
    }

    override fun freeMemory() {
        nativeWebView.freeMemory()
    }

    override fun canGoBack(): Boolean {
        return nativeWebView.canGoBack()
    }

    override fun pageUp(top: Boolean): Boolean {
        return nativeWebView.pageUp(top)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        nativeWebView.requestFocusNodeHref(hrefMsg)
    }

    override fun getWebScrollX(): Int {
        return nativeWebView.scrollX
    }

    override fun getWebScrollY(): Int {
        return nativeWebView.scrollY
    }

    override fun canGoForward(): Boolean {
        return nativeWebView.canGoForward()
    }

    override fun getUrl(): String? {
        return nativeWebView.url
    }

    override fun getProgress(): Int {
        return nativeWebView.progress
    }

    override fun isTbsWebView(): Boolean {
        return false
    }

    override fun getScale(): Float {
        return nativeWebView.scale
    }

    override fun requestImageRef(msg: Message?) {
        nativeWebView.requestImageRef(msg!!)
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return nativeWebView.overlayVerticalScrollbar()
    }

    override fun capturePicture(): Picture {
        return nativeWebView.capturePicture()
    }

    override fun zoomIn(): Boolean = nativeWebView.zoomIn()

    override fun saveState(outState: Bundle): WebBackForwardList? = nativeWebView.saveState(outState)

    /**
     * Only delegates to the IWebView default, as the three sendTo*JSBridge methods below do.
     */
    override fun getViewId(): Int {
        return super.getViewId()
    }

    /**
     * JSHookAop receives the same arguments before the platform load; data must not be null.
     */
    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        val webView = nativeWebView
        JSHookAop.loadData(webView, data, mimeType, encoding)
        webView.loadData(data!!, mimeType, encoding)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        addToInnerView(view, ViewGroup.LayoutParams(width, height))
    }

    /**
     * With hole rendering enabled in config and a hole view, the view goes into the WebView's
     * parent at the WebView's own index. Example: the WebView at index 2 moves to 3 and the new
     * view takes 2, so the new view is drawn behind it and shows through the transparent
     * background. The WebView must already have a ViewGroup parent, or the cast throws.
     */
    override fun addToInnerView(view: View, layoutParams: ViewGroup.LayoutParams) {
        if (config.isEnableHoleRender && ViewHoleUtils.isHoleView(view)) {
            nativeWebView.setBackgroundColor(Color.TRANSPARENT)
            val parent = nativeWebView.parent as ViewGroup
            parent.addView(view, parent.indexOfChild(nativeWebView), layoutParams)
            // Only ViewGroup hole views are registered, so dispatchHoleTouch scans just those
            // containers for CoverView instances.
            if (view is ViewGroup) {
                supportHoleRenderViews.add(view)
            }
        } else {
            // Without hole rendering, or for other views, the view becomes a child of the WebView
            // itself.
            nativeWebView.addView(view, layoutParams)
        }
    }

    /**
     * Whether the touch point lies on a visible cover view inside one of the hole-rendered containers.
     */
    private fun dispatchHoleTouch(event: MotionEvent?): Boolean {
        // Returns at the first match. Views that are not VISIBLE or have zero width or height are
        // skipped, so hidden covers never decline a press.
        for (group in supportHoleRenderViews) {
            for (view in ViewHoleUtils.findViewsByClass(group, CoverView::class.java)) {
                if (view.visibility == View.VISIBLE && view.width > 0 && view.height > 0) {
                    val rect: Rect = ViewHoleUtils.getViewRect(view)
                    // Raw coordinates are truncated to Int (120.7 becomes 120), and the check only
                    // matches if getViewRect returns a rect in the same screen space. A null event
                    // goes through NumberUtils.orZero for both axes.
                    val x = NumberUtils.orZero(event?.rawX?.toInt())
                    if (rect.contains(x, NumberUtils.orZero(event?.rawY?.toInt()))) {
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun goForward() {
        nativeWebView.goForward()
    }

    /**
     * Like loadUrl, this is skipped with a warning once destroyed. Otherwise JSHookAop sees the
     * arguments before the platform load, and data must be non-null.
     */
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadDataWithBaseURL return, webView destroyed")
            return
        }
        val webView = nativeWebView
        JSHookAop.loadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl)
        webView.loadDataWithBaseURL(baseUrl, data!!, mimeType, encoding, historyUrl)
    }

    override fun saveWebArchive(basename: String?, autoname: Boolean, callback: ValueCallback<String>?) {
        nativeWebView.saveWebArchive(basename!!, autoname, StringValueCallbackWrapper(callback))
    }

    override fun canZoomIn(): Boolean {
        return nativeWebView.canZoomIn()
    }

    override fun setScrollBarStyle(style: Int) {
        nativeWebView.scrollBarStyle = style
    }

    override fun setInitialScale(scaleInPercent: Int) {
        nativeWebView.setInitialScale(scaleInPercent)
    }

    override fun setOnScrollListener(listener: IWebView.ScrollChangeListener?) {
        scrollListener = listener
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return nativeWebView.pageDown(bottom)
    }

    /**
     * Skipped with a warning when destroyed; otherwise url must be non-null.
     */
    override fun loadUrl(url: String?) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        val webView = nativeWebView
        JSHookAop.loadUrl(webView, url)
        webView.loadUrl(url!!)
    }

    /**
     * Past the destroyed check, both url and additionalHttpHeaders must be non-null.
     */
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        val webView = nativeWebView
        JSHookAop.loadUrl(webView, url, additionalHttpHeaders)
        webView.loadUrl(url!!, additionalHttpHeaders!!)
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return nativeWebView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun zoomOut(): Boolean {
        return nativeWebView.zoomOut()
    }

    /**
     * JSHookAop sees the arguments first; url and postData must both be non-null.
     */
    override fun postUrl(url: String?, postData: ByteArray?) {
        val webView = nativeWebView
        JSHookAop.postUrl(webView, url, postData)
        webView.postUrl(url!!, postData!!)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        nativeWebView.setMapTrackballToArrowKeys(setMap)
    }

    /**
     * Always 0 in this implementation.
     */
    override fun getVisibleTitleHeight(): Int {
        return 0
    }

    override fun goBackOrForward(steps: Int) {
        nativeWebView.goBackOrForward(steps)
    }

    override fun goBack() {
        nativeWebView.goBack()
    }

    override fun clearView() {
        nativeWebView.clearView()
    }

    /**
     * The wrapper calls the listener with null as the view, not the platform WebView; a null
     * listener makes every callback a no-op.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        nativeWebView.setPictureListener(PictureListenerWrapper(listener))
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return nativeWebView.canGoBackOrForward(steps)
    }

    override fun savePassword(host: String?, username: String?, password: String?) {
        nativeWebView.savePassword(host, username, password)
    }

    override fun clearHistory() {
        nativeWebView.clearHistory()
    }

    override fun invokeZoomPicker() {
        nativeWebView.invokeZoomPicker()
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewTouchable
    }

    override fun setDestroyed(destroy: Boolean) {
        destroyed = destroy
    }

    override fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
        webViewTouchable = shouldBeTouched
    }

    /**
     * getWebView returns the same platform view as nativeWebView, so both flags are applied to it.
     */
    override fun setScrollBarEnabled(horizontalEnabled: Boolean, verticalEnabled: Boolean) {
        getWebView().run {
            isHorizontalScrollBarEnabled = horizontalEnabled
            isVerticalScrollBarEnabled = verticalEnabled
        }
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        nativeWebView.clearCache(includeDiskFiles)
    }

    override fun sendToPageJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        super.sendToPageJSBridge(event, data, viewId, valueCallback)
    }

    override fun sendToWebJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        super.sendToWebJSBridge(event, data, viewId, valueCallback)
    }

    override fun sendToServiceJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        super.sendToServiceJSBridge(event, data, viewId, valueCallback)
    }

    override fun onPause() {
        nativeWebView.onPause()
    }

    override fun onResume() {
        nativeWebView.onResume()
    }

    override fun resumeTimers() {
        nativeWebView.resumeTimers()
    }

    private class PictureListenerWrapper(private val listener: android.webkit.WebView.PictureListener?) : android.webkit.WebView.PictureListener {
        override fun onNewPicture(view: android.webkit.WebView?, picture: Picture?) {
            listener?.onNewPicture(null, picture)
        }

    }

    private class DownloadListenerWrapper(private val listener: DownloadListener?) : android.webkit.DownloadListener {
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        }

    }

    companion object {

        /**
         * Tag for the FLog warnings written when a call is skipped after the view is marked
         * destroyed.
         */
        private const val TAG = "WebKitWebView"
    }

}
