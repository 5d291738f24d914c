/*
 * Wraps an X5 SDK WebView (com.tencent.smtt) behind the IWebView interface, so callers can drive
 * it with Android-style types. WebViewFactory builds the X5 view lazily on first use, and most
 * getters and actions then forward straight to it. Clients passed to setWebChromeClient and
 * setWebViewClient are wrapped in X5 client subclasses. Each callback converts the X5 arguments
 * into android.webkit or project types, passes this wrapper instead of the X5 view, and returns
 * the client's answer. The inner TouchInterceptWebView reads the touch-claim flag and the scroll
 * listener. The destroyed flag decides whether executeJavaScript runs its script at all.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings

import androidx.annotation.RequiresApi

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebStorage

import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

class TbsWebView(context: Context) : IWebView {

    /**
     * Created on first access, so the first call that touches it, including either client setter,
     * builds the view. WebViewFactory ignores the context passed to invoke and uses the one it
     * captured, which here is the same constructor context.
     */
    private val tbsWebView: com.tencent.smtt.sdk.WebView by lazy { WebViewFactory(this, context).invoke(context) }

    /**
     * Read by TouchInterceptWebView.onScrollChanged on every scroll; null means scroll changes are
     * not reported to anyone.
     */
    private var scrollListener: IWebView.ScrollChangeListener? = null

    /**
     * Touch-claim flag. While it is true, the X5 view intercepts every touch event from its
     * children and also feeds it to its inner view. TouchInterceptWebView clears it on ACTION_UP
     * or ACTION_CANCEL, so a claim set by a caller lasts only until the current gesture ends.
     */
    private var webViewShouldBeTouched = false

    /**
     * Changed only through setDestroyed; destroy() leaves it untouched. For executeJavaScript to
     * stop running scripts, callers must set it themselves.
     */
    private var webViewDestroyed = false

    /**
     * Holds the caller's chrome client; assigning it also installs or removes the matching X5
     * chrome client on the view.
     */
    private var chromeClient: WebChromeClient? = null
        set(value) {
            field = value
            // A null client clears the X5 chrome client outright instead of installing a wrapper
            // with nothing to forward to.
            if (value == null) {
                tbsWebView.webChromeClient = null
            } else {
                // The anonymous subclass captures the non-null setter parameter, not the field.
                // Each assignment therefore installs a fresh wrapper bound to that one client.
                // Every override converts the X5 arguments and, where a view is expected, hands
                // over this TbsWebView rather than the X5 view it received.
                tbsWebView.webChromeClient = object : com.tencent.smtt.sdk.WebChromeClient() {
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                        // The X5 message is unpacked field by field and rebuilt as an
                        // android.webkit.ConsoleMessage, the type the client takes.
                        val message = consoleMessage.message()
                        val sourceId = consoleMessage.sourceId()
                        val lineNumber = consoleMessage.lineNumber()
                        val messageLevel = consoleMessage.messageLevel()

                        // The client's Boolean goes back to X5 unchanged. The when over the X5
                        // level is an exhaustive expression that maps each level to the platform
                        // level of the same name, for example X5 WARNING to platform WARNING. A
                        // level added to the X5 enum would stop this from compiling.
                        return value.onConsoleMessage(
                            android.webkit.ConsoleMessage(
                                message,
                                sourceId,
                                lineNumber,
                                when (messageLevel) {
                                    ConsoleMessage.MessageLevel.WARNING -> android.webkit.ConsoleMessage.MessageLevel.WARNING
                                    ConsoleMessage.MessageLevel.TIP -> android.webkit.ConsoleMessage.MessageLevel.TIP
                                    ConsoleMessage.MessageLevel.LOG -> android.webkit.ConsoleMessage.MessageLevel.LOG
                                    ConsoleMessage.MessageLevel.DEBUG -> android.webkit.ConsoleMessage.MessageLevel.DEBUG
                                    ConsoleMessage.MessageLevel.ERROR -> android.webkit.ConsoleMessage.MessageLevel.ERROR
                                }
                            )
                        )
                    }

                    override fun onExceededDatabaseQuota(
                        url: String?,
                        databaseIdentifier: String?,
                        quota: Long,
                        estimatedDatabaseSize: Long,
                        totalQuota: Long,
                        quotaUpdater: WebStorage.QuotaUpdater
                    ) {
                        // The X5 updater is wrapped in QuotaUpdaterAdapter, so when the client
                        // calls updateQuota the new quota reaches X5; the other four values pass
                        // through as received.
                        value.onExceededDatabaseQuota(
                            url,
                            databaseIdentifier,
                            quota,
                            estimatedDatabaseSize,
                            totalQuota,
                            QuotaUpdaterAdapter(quotaUpdater))
                    }

                    override fun onGeolocationPermissionsShowPrompt(
                        origin: String?,
                        callback: GeolocationPermissionsCallback
                    ) {
                        // The X5 geolocation callback is wrapped so the client answers through the
                        // platform GeolocationPermissions.Callback. Origin, allow and retain reach
                        // X5 unchanged.
                        value.onGeolocationPermissionsShowPrompt(
                            origin,
                            GeolocationCallbackAdapter(callback))
                    }

                    override fun onPermissionRequest(request: PermissionRequest) {
                        // The X5 request is wrapped, so grant and deny called on the adapter act
                        // on the X5 request and the client's decision reaches X5 directly.
                        value.onPermissionRequest(GrantPermissionRequestAdapter(request))
                    }

                    override fun onPermissionRequestCanceled(request: PermissionRequest) {
                        // Cancellation uses its own adapter class, which forwards the same four
                        // members as the grant adapter.
                        value.onPermissionRequestCanceled(CanceledPermissionRequestAdapter(request))
                    }

                    override fun onShowCustomView(
                        view: View?,
                        callback: IX5WebChromeClient.CustomViewCallback
                    ) {
                        // Overload without an orientation; its callback is wrapped in
                        // CustomViewCallbackAdapter so hiding the view reaches X5.
                        value.onShowCustomView(view, CustomViewCallbackAdapter(callback))
                    }

                    override fun onShowFileChooser(
                        webView: com.tencent.smtt.sdk.WebView?,
                        filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>,
                        fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams
                    ): Boolean {
                        // The X5 webView argument is dropped in favour of this wrapper. Both the
                        // callback and the params are adapted to platform types, and the client's
                        // Boolean is returned unchanged.
                        return value.onShowFileChooser(
                            this@TbsWebView,
                            FileChooserCallbackAdapter(filePathCallback),
                            FileChooserParamsAdapter(fileChooserParams))
                    }

                    override fun onShowCustomView(
                        view: View?,
                        requestedOrientation: Int,
                        callback: IX5WebChromeClient.CustomViewCallback
                    ) {
                        // Orientation overload: requestedOrientation passes through as given, and
                        // the callback goes into SizedCustomViewCallbackAdapter, which forwards
                        // exactly like the plain adapter.
                        value.onShowCustomView(view, requestedOrientation, SizedCustomViewCallbackAdapter(callback))
                    }

                    override fun getDefaultVideoPoster(): Bitmap? {
                        // The poster and the progress view below are returned as the client gives
                        // them, null included.
                        return value.getDefaultVideoPoster()
                    }

                    override fun getVideoLoadingProgressView(): View? {
                        return value.getVideoLoadingProgressView()
                    }

                    override fun getVisitedHistory(callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) {
                        // Here the client fills a callback that X5 supplies, so
                        // VisitedHistoryCallbackAdapter exposes the X5 callback as a platform
                        // ValueCallback.
                        value.getVisitedHistory(VisitedHistoryCallbackAdapter(callback))
                    }

                    override fun onCloseWindow(webView: com.tencent.smtt.sdk.WebView?) {
                        value.onCloseWindow(this@TbsWebView)
                    }

                    override fun onCreateWindow(
                        webView: com.tencent.smtt.sdk.WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message?
                    ): Boolean {
                        // resultMsg is handed on unchanged, and the client's Boolean is returned
                        // to X5.
                        return value.onCreateWindow(this@TbsWebView, isDialog, isUserGesture, resultMsg)
                    }

                    override fun onGeolocationPermissionsHidePrompt() {
                        value.onGeolocationPermissionsHidePrompt()
                    }

                    override fun onHideCustomView() {
                        value.onHideCustomView()
                    }

                    override fun onJsAlert(
                        webView: com.tencent.smtt.sdk.WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult
                    ): Boolean {
                        // Each JS dialog result is converted with convert() before it reaches the
                        // client, so the client confirms or cancels through the converted object.
                        // The client's Boolean goes back to X5; alert, beforeunload and confirm
                        // all follow this pattern.
                        return value.onJsAlert(this@TbsWebView, url, message, result.convert())
                    }

                    override fun onJsBeforeUnload(
                        webView: com.tencent.smtt.sdk.WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult
                    ): Boolean {
                        return value.onJsBeforeUnload(this@TbsWebView, url, message, result.convert())
                    }

                    override fun onJsConfirm(
                        webView: com.tencent.smtt.sdk.WebView?,
                        url: String,
                        message: String?,
                        result: JsResult
                    ): Boolean {
                        return value.onJsConfirm(this@TbsWebView, url, message, result.convert())
                    }

                    override fun onJsPrompt(
                        webView: com.tencent.smtt.sdk.WebView?,
                        url: String,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult
                    ): Boolean {
                        // The prompt variant converts the X5 JsPromptResult the same way and also
                        // passes defaultValue through.
                        return value.onJsPrompt(this@TbsWebView, url, message, defaultValue, result.convert())
                    }

                    override fun onJsTimeout(): Boolean {
                        return value.onJsTimeout()
                    }

                    override fun onProgressChanged(webView: com.tencent.smtt.sdk.WebView?, newProgress: Int) {
                        // Progress passes through as X5 reports it; only the view argument is
                        // swapped for this wrapper, as in the title, icon and focus callbacks
                        // below.
                        value.onProgressChanged(this@TbsWebView, newProgress)
                    }

                    override fun onReceivedIcon(webView: com.tencent.smtt.sdk.WebView?, icon: Bitmap?) {
                        value.onReceivedIcon(this@TbsWebView, icon)
                    }

                    override fun onReceivedTitle(webView: com.tencent.smtt.sdk.WebView?, title: String?) {
                        value.onReceivedTitle(this@TbsWebView, title)
                    }

                    override fun onReceivedTouchIconUrl(
                        webView: com.tencent.smtt.sdk.WebView?,
                        url: String?,
                        precomposed: Boolean
                    ) {
                        value.onReceivedTouchIconUrl(this@TbsWebView, url, precomposed)
                    }

                    override fun onRequestFocus(webView: com.tencent.smtt.sdk.WebView?) {
                        value.onRequestFocus(this@TbsWebView)
                    }

                    override fun openFileChooser(
                        uploadMsg: com.tencent.smtt.sdk.ValueCallback<Uri>,
                        acceptType: String?,
                        capture: String?
                    ) {
                        // The single-Uri chooser wraps its X5 callback in UriCallbackAdapter;
                        // acceptType and capture pass through unchanged, nulls included.
                        value.openFileChooser(UriCallbackAdapter(uploadMsg), acceptType, capture)
                    }
                }
            }
        }

    /**
     * Holds the caller's page-loading client. Like chromeClient, assigning it installs a
     * converting X5 client on the view.
     */
    private var viewClient: WebViewClient? = null

        set(value) {
            // On null, the X5 client is cleared and the field is stored before the early return.
            // The code below therefore only ever runs with a non-null value.
            if (value == null) {
                tbsWebView.webViewClient = null
                field = value
                return
            }
            // The wrapper captures the non-null parameter, so each assignment yields a new wrapper
            // tied to that client. It is installed before the field is written at the end of the
            // setter.
            tbsWebView.webViewClient = object : com.tencent.smtt.sdk.WebViewClient() {
                @RequiresApi
                override fun onReceivedClientCertRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    clientCertRequest: ClientCertRequest
                ) {
                    // The X5 client-certificate request is wrapped, so proceed, ignore and cancel
                    // from the client act on the X5 request.
                    value.onReceivedClientCertRequest(
                        this@TbsWebView,
                        ClientCertRequestAdapter(clientCertRequest))
                }

                override fun onReceivedError(
                    webView: com.tencent.smtt.sdk.WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    // Legacy error form: the numeric code, description and failing URL pass
                    // through unchanged.
                    value.onReceivedError(this@TbsWebView, errorCode, description, failingUrl)
                }

                override fun onReceivedHttpAuthRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?,
                    host: String?,
                    realm: String?
                ) {
                    // The X5 handler may be null. HttpAuthHandlerAdapter turns calls on a null
                    // handler into no-ops and reports false for useHttpAuthUsernamePassword.
                    value.onReceivedHttpAuthRequest(
                        this@TbsWebView,
                        HttpAuthHandlerAdapter(handler),
                        host,
                        realm
                    )
                }

                @RequiresApi
                override fun onReceivedHttpError(
                    webView: com.tencent.smtt.sdk.WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                    errorResponse: com.tencent.smtt.export.external.interfaces.WebResourceResponse
                ) {
                    // Any Exception thrown by converting the request or response, or by the client
                    // itself, is printed and swallowed here rather than propagated to X5.
                    try {
                        value.onReceivedHttpError(
                            this@TbsWebView,
                            request.convert(),
                            errorResponse.convert()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onReceivedSslError(
                    webView: com.tencent.smtt.sdk.WebView?,
                    handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler,
                    error: SslError
                ) {
                    // A platform android.net.http.SslError is rebuilt from the X5 error's primary
                    // error code, certificate and URL. The X5 handler is wrapped so the client's
                    // proceed or cancel acts on it.
                    value.onReceivedSslError(
                        this@TbsWebView,
                        SslErrorHandlerAdapter(handler),
                        android.net.http.SslError(error.primaryError, error.certificate, error.url)
                    )
                }

                override fun onRenderProcessGone(
                    webView: com.tencent.smtt.sdk.WebView?,
                    detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail
                ): Boolean {
                    // The client's Boolean is returned as X5's answer. The detail adapter reports
                    // didCrash from X5 and a fixed renderer priority.
                    return value.onRenderProcessGone(
                        this@TbsWebView,
                        RenderProcessGoneDetailAdapter(detail))
                }

                @RequiresApi
                override fun shouldInterceptRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ): WebResourceResponse? {
                    // The client answers with its own response type, which is converted back to an
                    // X5 WebResourceResponse. A null answer stays null through the safe call.
                    return value.shouldInterceptRequest(this@TbsWebView, url)?.convert()
                }

                override fun shouldOverrideUrlLoading(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ): Boolean {
                    // URL-only overload; the client's Boolean is returned unchanged.
                    return value.shouldOverrideUrlLoading(this@TbsWebView, url)
                }

                @RequiresApi
                override fun onReceivedError(
                    webView: com.tencent.smtt.sdk.WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                    error: com.tencent.smtt.export.external.interfaces.WebResourceError
                ) {
                    // Request-based error form: the request is converted, and the X5 error is
                    // wrapped so its code and description read through.
                    value.onReceivedError(
                        this@TbsWebView,
                        request.convert(),
                        WebResourceErrorAdapter(error)
                    )
                }

                @RequiresApi
                override fun shouldOverrideUrlLoading(
                    webView: com.tencent.smtt.sdk.WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest
                ): Boolean {
                    // Request-based overload of the URL check; the client decides using the
                    // converted request.
                    return value.shouldOverrideUrlLoading(
                        this@TbsWebView,
                        request.convert()
                    )
                }

                @RequiresApi
                override fun shouldInterceptRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest
                ): WebResourceResponse? {
                    // Same round trip as the URL-only overload: the request is converted on the
                    // way in, and a non-null response on the way out.
                    return value.shouldInterceptRequest(this@TbsWebView, request.convert())?.convert()
                }

                @RequiresApi
                override fun shouldInterceptRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    request: com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                    extras: Bundle?
                ): WebResourceResponse? {
                    // The three-argument overload also forwards X5's extras Bundle, which may be
                    // null.
                    return value.shouldInterceptRequest(this@TbsWebView, request.convert(), extras)?.convert()
                }

                override fun doUpdateVisitedHistory(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?,
                    isReload: Boolean
                ) {
                    // From here on, each callback forwards its arguments unchanged and only swaps
                    // the X5 view for this wrapper.
                    value.doUpdateVisitedHistory(this@TbsWebView, url, isReload)
                }

                override fun onFormResubmission(
                    webView: com.tencent.smtt.sdk.WebView?,
                    dontResend: Message?,
                    resend: Message?
                ) {
                    // Both Messages are passed on as given, either possibly null.
                    value.onFormResubmission(this@TbsWebView, dontResend, resend)
                }

                override fun onLoadResource(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ) {
                    value.onLoadResource(this@TbsWebView, url)
                }

                override fun onPageCommitVisible(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ) {
                    value.onPageCommitVisible(this@TbsWebView, url)
                }

                override fun onPageFinished(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?
                ) {
                    value.onPageFinished(this@TbsWebView, url)
                }

                override fun onPageStarted(
                    webView: com.tencent.smtt.sdk.WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    value.onPageStarted(this@TbsWebView, url, favicon)
                }

                override fun onReceivedLoginRequest(
                    webView: com.tencent.smtt.sdk.WebView?,
                    realm: String?,
                    account: String?,
                    args: String?
                ) {
                    value.onReceivedLoginRequest(this@TbsWebView, realm, account, args)
                }

                override fun onScaleChanged(
                    webView: com.tencent.smtt.sdk.WebView?,
                    oldScale: Float,
                    newScale: Float
                ) {
                    value.onScaleChanged(this@TbsWebView, oldScale, newScale)
                }

                override fun onTooManyRedirects(
                    webView: com.tencent.smtt.sdk.WebView?,
                    cancelMsg: Message?,
                    continueMsg: Message?
                ) {
                    // As with form resubmission, the cancel and continue Messages are passed
                    // through untouched.
                    value.onTooManyRedirects(this@TbsWebView, cancelMsg, continueMsg)
                }

                override fun onUnhandledKeyEvent(
                    webView: com.tencent.smtt.sdk.WebView?,
                    event: KeyEvent?
                ) {
                    value.onUnhandledKeyEvent(this@TbsWebView, event)
                }

                override fun shouldOverrideKeyEvent(
                    webView: com.tencent.smtt.sdk.WebView?,
                    event: KeyEvent?
                ): Boolean {
                    // The client's Boolean is returned to X5 unchanged.
                    return value.shouldOverrideKeyEvent(this@TbsWebView, event)
                }
            }
            // Written only after the wrapper is installed. If building or setting the X5 client
            // throws, getWebViewClient still returns the previous client.
            field = value
        }

    /**
     * Goes through the chromeClient setter, so every call builds and installs a new X5 wrapper,
     * even when the client is the same.
     */
    override fun setWebChromeClient(client: WebChromeClient?) { chromeClient = client }

    override fun getWebChromeClient() = chromeClient

    /**
     * Goes through the viewClient setter, with the same rebuild on every call.
     */
    override fun setWebViewClient(webViewClient: WebViewClient?) { viewClient = webViewClient }

    override fun getWebViewClient() = viewClient

    /**
     * Returns the outer X5 view itself; the first call of any accessor creates it.
     */
    override fun getWebView(): View {
        return tbsWebView
    }

    override fun getInnerView(): View {
        // The X5 view's own view property. addToInnerView casts this to ViewGroup, and
        // TouchInterceptWebView feeds claimed touches to it.
        return tbsWebView.view
    }

    override fun getTitle(): String? {
        return tbsWebView.title
    }

    override fun getUrl(): String? {
        return tbsWebView.url
    }

    override fun getSettings(): WebSettings {
        // Settings pass through convert(tbsWebView), so callers get the platform WebSettings type.
        return tbsWebView.settings.convert(tbsWebView)
    }

    override fun getProgress(): Int {
        return tbsWebView.progress
    }

    override fun getScale(): Float {
        return tbsWebView.scale
    }

    override fun getOriginalUrl(): String? {
        return tbsWebView.originalUrl
    }

    override fun getCertificate(): SslCertificate? {
        return tbsWebView.certificate
    }

    override fun getContentHeight(): Int {
        return tbsWebView.contentHeight
    }

    override fun getFavicon(): Bitmap? {
        return tbsWebView.favicon
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return tbsWebView.rendererPriorityWaivedWhenNotVisible
    }

    override fun getRendererRequestedPriority(): Int {
        return tbsWebView.rendererRequestedPriority
    }

    override fun getVisibleTitleHeight(): Int {
        return tbsWebView.visibleTitleHeight
    }

    override fun getWebScrollX(): Int {
        return tbsWebView.webScrollX
    }

    override fun getWebScrollY(): Int {
        return tbsWebView.webScrollY
    }

    /**
     * Always true for this implementation.
     */
    override fun isTbsWebView(): Boolean {
        return true
    }

    override fun isUseX5Core(): Boolean {
        // True only when the X5 view reports an x5WebViewExtension; setScrollBarEnabled applies
        // the same test.
        return tbsWebView.x5WebViewExtension != null
    }


    /**
     * Precondition: the inner view must be a ViewGroup, because the cast throws ClassCastException
     * otherwise. The same holds for the LayoutParams overload.
     */
    override fun addToInnerView(view: View, width: Int, height: Int) {
        (getInnerView() as ViewGroup).addView(view, width, height)
    }

    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        (getInnerView() as ViewGroup).addView(view, params)
    }

    override fun executeJavaScript(script: String?, resultCallback: ValueCallback<String>?) {
        // Once the view is marked destroyed, the script is skipped with a warning and the callback
        // is never called.
        if (webViewDestroyed) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }
        // On the main looper the script runs at once. From any other thread the call is posted to
        // MainHandler.handler instead of running on the calling thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // EvaluateCallbackAdapter accepts a null callback and then drops the result.
            tbsWebView.evaluateJavascript(script, resultCallback.let { EvaluateCallbackAdapter(it) })
        } else {
            MainHandler.handler.post(object : Runnable {
                override fun run() {
                    // Checked again when the posted work runs, because setDestroyed(true) may have
                    // been called between posting and running.
                    if (webViewDestroyed) {
                        FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
                        return
                    }
                    // An anonymous callback with the same null-safe forwarding as
                    // EvaluateCallbackAdapter.
                    tbsWebView.evaluateJavascript(script, object : com.tencent.smtt.sdk.ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            resultCallback?.onReceiveValue(value)
                        }
                    })
                }
            })
        }
    }

    override fun hitTestResult(): HitTestResult {
        // Copies type and extra from the X5 hit-test result into the project's HitTestResult.
        val hitTestResult = tbsWebView.hitTestResult
        return HitTestResult(hitTestResult.type, hitTestResult.extra)
    }

    override fun loadUrl(url: String?) {
        // Each load entry point passes the same arguments to JSHookAop first and only then to the
        // X5 view. loadData, loadDataWithBaseURL and postUrl follow the same order.
        JSHookAop.loadUrl(tbsWebView, url)
        tbsWebView.loadUrl(url)
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        JSHookAop.loadUrl(tbsWebView, url, additionalHttpHeaders)
        tbsWebView.loadUrl(url, additionalHttpHeaders)
    }

    override fun saveWebArchive(filename: String) {
        tbsWebView.saveWebArchive(filename)
    }

    override fun setScrollBarEnabled(horizontalEnabled: Boolean, verticalEnabled: Boolean) {
        // The flags are set on the outer X5 view every time, whether or not the X5 extension
        // exists.
        val webView = getWebView()
        webView.isHorizontalScrollBarEnabled = horizontalEnabled
        webView.isVerticalScrollBarEnabled = verticalEnabled

        val ix5WebViewExtension = tbsWebView.x5WebViewExtension
        // Without an extension, only the outer view's flags apply and the call is logged at debug
        // level. With one, the extension gets the same flags and both track drawables are cleared
        // to null.
        if (tbsWebView.x5WebViewExtension == null) {
            FLog.d(
                TAG,
                "setScrollBarEnabled ix5WebViewExtension is null"
            )
        } else {
            ix5WebViewExtension.setHorizontalScrollBarEnabled(horizontalEnabled)
            ix5WebViewExtension.setVerticalScrollBarEnabled(verticalEnabled)
            ix5WebViewExtension.setHorizontalTrackDrawable(null)
            ix5WebViewExtension.setVerticalTrackDrawable(null)
        }
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewShouldBeTouched
    }

    /**
     * Callers set this to claim touches for the current gesture; TouchInterceptWebView clears it
     * on up or cancel.
     */
    override fun setWebViewShouldBeTouched(value: Boolean) {
        webViewShouldBeTouched = value
    }

    override fun isDestroyed(): Boolean {
        return webViewDestroyed
    }

    /**
     * This is the only place webViewDestroyed changes; executeJavaScript reads it before and after
     * posting.
     */
    override fun setDestroyed(value: Boolean) {
        webViewDestroyed = value
    }

    /**
     * Replaces any earlier listener; null stops scroll reporting.
     */
    override fun setOnScrollListener(listener: IWebView.ScrollChangeListener?) {
        scrollListener = listener
    }

    override fun saveWebArchive(basename: String?, autoname: Boolean, callback: ValueCallback<String>?) {
        // The possibly null platform callback is wrapped in SaveArchiveCallbackAdapter so X5 can
        // deliver its result through it.
        tbsWebView.saveWebArchive(basename, autoname, SaveArchiveCallbackAdapter(callback))
    }

    override fun addJavascriptInterface(`object`: Any, name: String) {
        tbsWebView.addJavascriptInterface(`object`, name)
    }

    override fun canGoBack(): Boolean {
        return tbsWebView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return tbsWebView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return tbsWebView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return tbsWebView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return tbsWebView.canZoomOut()
    }

    override fun capturePicture(): Picture {
        return tbsWebView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        tbsWebView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        tbsWebView.clearFormData()
    }

    override fun clearHistory() {
        tbsWebView.clearHistory()
    }

    override fun clearSslPreferences() {
        tbsWebView.clearSslPreferences()
    }

    override fun clearView() {
        tbsWebView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList {
        // The X5 history list is converted to the platform WebBackForwardList type; saveState and
        // restoreState convert their results the same way.
        return tbsWebView.copyBackForwardList().convert()
    }

    override fun createPrintDocumentAdapter(documentName: String?): Any? {
        return tbsWebView.createPrintDocumentAdapter(documentName)
    }

    override fun destroy() {
        // Destroys the X5 view but leaves webViewDestroyed unchanged; setDestroyed controls that
        // flag.
        tbsWebView.destroy()
    }

    override fun documentHasImages(response: Message?) {
        tbsWebView.documentHasImages(response)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        tbsWebView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        tbsWebView.freeMemory()
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return tbsWebView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun goBack() {
        tbsWebView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        tbsWebView.goBackOrForward(steps)
    }

    override fun goForward() {
        tbsWebView.goForward()
    }

    override fun invokeZoomPicker() {
        tbsWebView.invokeZoomPicker()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return tbsWebView.isPrivateBrowsingEnabled
    }

    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        JSHookAop.loadData(tbsWebView, data, mimeType, encoding)
        tbsWebView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        JSHookAop.loadDataWithBaseURL(tbsWebView, baseUrl, data, mimeType, encoding, historyUrl)
        tbsWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    override fun onPause() {
        tbsWebView.onPause()
    }

    override fun onResume() {
        tbsWebView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return tbsWebView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return tbsWebView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return tbsWebView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return tbsWebView.pageUp(top)
    }

    override fun pauseTimers() {
        tbsWebView.pauseTimers()
    }

    override fun postUrl(url: String?, postData: ByteArray?) {
        JSHookAop.postUrl(tbsWebView, url, postData)
        tbsWebView.postUrl(url, postData)
    }

    override fun reload() {
        tbsWebView.reload()
    }

    override fun removeJavascriptInterface(name: String) {
        tbsWebView.removeJavascriptInterface(name)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        tbsWebView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message?) {
        tbsWebView.requestImageRef(msg)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList {
        return tbsWebView.restoreState(inState).convert()
    }

    override fun resumeTimers() {
        tbsWebView.resumeTimers()
    }

    override fun savePassword(host: String?, username: String?, password: String?) {
        tbsWebView.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList {
        return tbsWebView.saveState(outState).convert()
    }

    override fun setCertificate(certificate: SslCertificate?) {
        tbsWebView.setCertificate(certificate)
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        // An adapter is installed even for a null listener, in which case download events are
        // dropped.
        tbsWebView.setDownloadListener(DownloadListenerAdapter(listener))
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        tbsWebView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        tbsWebView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        tbsWebView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        tbsWebView.setNetworkAvailable(networkUp)
    }

    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        // As with downloads, a null listener still gets an adapter, which then ignores pictures. A
        // non-null one receives null in place of the view.
        tbsWebView.setPictureListener(PictureListenerAdapter(listener))
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        tbsWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarStyle(style: Int) {
        tbsWebView.setScrollBarStyle(style)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setVerticalScrollbarOverlay(overlay)
    }

    override fun stopLoading() {
        tbsWebView.stopLoading()
    }

    override fun zoomIn(): Boolean {
        return tbsWebView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return tbsWebView.zoomOut()
    }

    /**
     * A function object that builds the X5 view. The owner reference lets the view read the
     * touch-claim flag and the scroll listener of the TbsWebView that created it.
     */
    class WebViewFactory(
        private val owner: TbsWebView,
        private val capturedContext: Context
    ) : (Context) -> WebViewFactory.TouchInterceptWebView {

        /**
         * Ignores the context argument and builds the view with capturedContext.
         */
        override fun invoke(context: Context): TouchInterceptWebView {
            return TouchInterceptWebView(owner, capturedContext)
        }

        /**
         * X5 WebView subclass that reports scroll changes to the owner and lets the owner claim
         * whole touch gestures.
         */
        class TouchInterceptWebView(
            private val owner: TbsWebView,
            context: Context
        ) : com.tencent.smtt.sdk.WebView(context) {

            /**
             * Returning true while touches are claimed takes the gesture away from child views, so
             * this view's onTouchEvent receives it.
             */
            override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
                return if (owner.isWebViewShouldBeTouched()) {
                    true
                } else {
                    super.onInterceptTouchEvent(ev)
                }
            }

            /**
             * The superclass runs first. The listener is read from the owner on each call, so
             * setOnScrollListener takes effect from the next scroll.
             */
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                super.onScrollChanged(l, t, oldl, oldt)
                owner.scrollListener?.onScrollChanged(l, t, oldl, oldt)
            }

            override fun onTouchEvent(event: MotionEvent?): Boolean {
                // While touches are claimed, forward them to the inner view; release the claim on up or cancel.
                if (owner.isWebViewShouldBeTouched()) {
                    view.onTouchEvent(event)
                }
                when (event?.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> owner.setWebViewShouldBeTouched(
                        false
                    )
                }
                // The superclass still handles every event, whether or not it was also fed to the
                // inner view, and its result is what this method returns.
                return super.onTouchEvent(event)
            }
        }
    }

    /**
     * Wraps a possibly null platform callback so X5 can deliver a script result; with null, the
     * result is dropped.
     */
    class EvaluateCallbackAdapter(private val callback: ValueCallback<String>?) :
        com.tencent.smtt.sdk.ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }

    /**
     * Same null-tolerant forwarding as EvaluateCallbackAdapter, used for saveWebArchive results.
     */
    class SaveArchiveCallbackAdapter(private val callback: ValueCallback<String>?) :
        com.tencent.smtt.sdk.ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }

    }

    /**
     * Wraps a possibly null platform DownloadListener for X5; all five download details pass
     * through unchanged.
     */
    class DownloadListenerAdapter(private val listener: DownloadListener?) :
        com.tencent.smtt.sdk.DownloadListener {

        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
            contentLength: Long
        ) {
            listener?.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
        }
    }

    class PictureListenerAdapter(private val listener: android.webkit.WebView.PictureListener?) :
        com.tencent.smtt.sdk.WebView.PictureListener {

        override fun onNewPicture(
            webView: com.tencent.smtt.sdk.WebView?,
            picture: Picture?
        ) {
            // The platform listener gets null in place of a view, since no platform WebView exists
            // here; the picture passes through.
            listener?.onNewPicture(null, picture)
        }

    }

    /**
     * The client fills this platform callback, and the value reaches the X5 callback unchanged,
     * null included.
     */
    class VisitedHistoryCallbackAdapter(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>) :
        ValueCallback<Array<String>> {

        override fun onReceiveValue(value: Array<String>?) {
            callback.onReceiveValue(value)
        }
    }

    /**
     * Lets a client that knows only the platform QuotaUpdater set the X5 quota.
     */
    class QuotaUpdaterAdapter(private val updater: WebStorage.QuotaUpdater) : android.webkit.WebStorage.QuotaUpdater {

        override fun updateQuota(quota: Long) {
            updater.updateQuota(quota)
        }
    }

    /**
     * Forwards origin, allow and retain to the X5 callback exactly as the client gives them.
     */
    class GeolocationCallbackAdapter(private val callback: GeolocationPermissionsCallback) :
        android.webkit.GeolocationPermissions.Callback {

        override fun invoke(origin: String?, allow: Boolean, retain: Boolean) {
            callback.invoke(origin, allow, retain)
        }
    }

    /**
     * Each member reads or acts on the X5 request; grant passes the resource array through, null
     * included.
     */
    @RequiresApi
    class GrantPermissionRequestAdapter(private val request: PermissionRequest) :
        android.webkit.PermissionRequest() {

        override fun deny() {
            request.deny()
        }

        override fun getOrigin(): Uri {
            return request.origin
        }

        override fun getResources(): Array<String> {
            return request.resources
        }

        override fun grant(resources: Array<out String>?) {
            request.grant(resources)
        }
    }

    /**
     * Behaves the same as GrantPermissionRequestAdapter; only the chrome-client callback that
     * builds it differs.
     */
    @RequiresApi
    class CanceledPermissionRequestAdapter(private val request: PermissionRequest) :
        android.webkit.PermissionRequest() {

        override fun deny() {
            request.deny()
        }

        override fun getOrigin(): Uri {
            return request.origin
        }

        override fun getResources(): Array<String> {
            return request.resources
        }

        override fun grant(resources: Array<out String>?) {
            request.grant(resources)
        }
    }

    /**
     * Hiding the custom view is reported straight back to the X5 callback.
     */
    class CustomViewCallbackAdapter(private val callback: IX5WebChromeClient.CustomViewCallback) :
        android.webkit.WebChromeClient.CustomViewCallback {

        override fun onCustomViewHidden() {
            callback.onCustomViewHidden()
        }
    }

    /**
     * Used for the orientation overload of onShowCustomView; forwards onCustomViewHidden like
     * CustomViewCallbackAdapter.
     */
    class SizedCustomViewCallbackAdapter(private val callback: IX5WebChromeClient.CustomViewCallback) :
        android.webkit.WebChromeClient.CustomViewCallback {

        override fun onCustomViewHidden() {
            callback.onCustomViewHidden()
        }
    }

    /**
     * Delivers the chosen Uris, or null, to the X5 chooser callback.
     */
    class FileChooserCallbackAdapter(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>) :
        ValueCallback<Array<Uri>> {

        override fun onReceiveValue(value: Array<Uri>?) {
            callback.onReceiveValue(value)
        }
    }

    /**
     * Each getter reads the X5 params, and createIntent returns the Intent that X5 builds.
     */
    @RequiresApi
    class FileChooserParamsAdapter(private val params: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams) :
        android.webkit.WebChromeClient.FileChooserParams() {

        override fun getAcceptTypes(): Array<String> {
            return params.acceptTypes
        }

        override fun getFilenameHint(): String? {
            return params.filenameHint
        }

        override fun getMode(): Int {
            return params.mode
        }

        override fun getTitle(): CharSequence? {
            return params.title
        }

        override fun isCaptureEnabled(): Boolean {
            return params.isCaptureEnabled
        }

        override fun createIntent(): Intent {
            return params.createIntent()
        }
    }

    /**
     * Delivers a single chosen Uri, or null, to the X5 callback used by openFileChooser.
     */
    class UriCallbackAdapter(private val callback: com.tencent.smtt.sdk.ValueCallback<Uri>) :
        ValueCallback<Uri> {

        override fun onReceiveValue(value: Uri?) {
            callback.onReceiveValue(value)
        }
    }

    /**
     * proceed, ignore and cancel go straight to the X5 request; key types and principals may be
     * null.
     */
    class ClientCertRequestAdapter(private val request: ClientCertRequest) :
        android.webkit.ClientCertRequest() {

        override fun getKeyTypes(): Array<String>? {
            return request.keyTypes
        }

        override fun getPrincipals(): Array<Principal>? {
            return request.principals
        }

        override fun getHost(): String {
            return request.host
        }

        override fun getPort(): Int {
            return request.port
        }

        override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {
            request.proceed(privateKey, chain)
        }

        override fun ignore() {
            request.ignore()
        }

        override fun cancel() {
            request.cancel()
        }
    }

    /**
     * Tolerates a null handler: cancel and proceed then do nothing, and
     * useHttpAuthUsernamePassword returns false.
     */
    class HttpAuthHandlerAdapter(private val handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?) :
        HttpAuthHandler {

        override fun cancel() {
            handler?.cancel()
        }

        override fun proceed(username: String?, password: String?) {
            handler?.proceed(username, password)
        }

        override fun useHttpAuthUsernamePassword(): Boolean {
            return handler?.useHttpAuthUsernamePassword() ?: false
        }
    }

    /**
     * Reads the code and description straight from the X5 error on each call.
     */
    class WebResourceErrorAdapter(private val error: com.tencent.smtt.export.external.interfaces.WebResourceError) :
        WebResourceError {

        override fun getErrorCode(): Int {
            return error.errorCode
        }

        override fun getDescription(): CharSequence {
            return error.description
        }
    }

    /**
     * The client's proceed or cancel goes straight to the X5 SSL handler.
     */
    class SslErrorHandlerAdapter(private val handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler) :
        SslErrorHandler {

        override fun proceed() {
            handler.proceed()
        }

        override fun cancel() {
            handler.cancel()
        }
    }

    class RenderProcessGoneDetailAdapter(private val detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail) :
        RenderProcessGoneDetail {

        /**
         * Crash status is read from the X5 detail.
         */
        override fun didCrash(): Boolean {
            return detail.didCrash()
        }

        override fun rendererPriorityAtExit(): Int {
            // The X5 SDK's detail has no priority: the renderer's was waived.
            return android.webkit.WebView.RENDERER_PRIORITY_WAIVED
        }
    }

    companion object {
        /**
         * Log tag used by FLog in executeJavaScript and setScrollBarEnabled.
         */
        private const val TAG = "TbsWebView"
    }
}
