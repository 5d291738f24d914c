/*
 * Gives IWebView a set of navigation and loading callbacks whose defaults change nothing or
 * decline. URLs are neither overridden nor intercepted. SSL errors, HTTP auth and client
 * certificate requests are cancelled, and form resubmission and too many redirects pick the
 * cancelling message. The request-based overloads forward to the URL-string ones, so a subclass
 * that overrides only the string forms still sees requests made through either path. The companion
 * object holds negative int error codes.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.annotation.RequiresApi

open class WebViewClient {

    interface RenderProcessGoneListener {
    }

    open fun onReceivedError(webView: IWebView?, errorCode: Int, description: String?, failingUrl: String?) {}

    open fun shouldInterceptRequest(webView: IWebView?, url: String?): WebResourceResponse? {
        return null
    }

    open fun shouldOverrideUrlLoading(webView: IWebView?, url: String?): Boolean {
        return false
    }

    fun onReceivedLoginRequest(webView: IWebView?, realm: String?, account: String?, args: String?) {}

    open fun onReceivedSslError(webView: IWebView?, handler: SslErrorHandler, error: SslError?) {
        // Cancelling stops the load instead of going on past the certificate problem.
        handler.cancel()
    }

    open fun onReceivedHttpAuthRequest(webView: IWebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
        // Cancelling supplies no credentials for the host and realm.
        handler.cancel()
    }

    open fun onReceivedHttpError(webView: IWebView?, request: WebResourceRequest?, response: WebResourceResponse?) {}

    open fun onPageFinished(webView: IWebView?, url: String?) {}

    open fun onPageStarted(webView: IWebView?, url: String?, favicon: Bitmap?) {}

    @Deprecated("")
    fun onTooManyRedirects(webView: IWebView?, cancelMsg: Message?, continueMsg: Message?) {
        // Sends cancelMsg to its target, so the redirect chain is stopped rather than followed.
        cancelMsg?.sendToTarget()
    }

    open fun doUpdateVisitedHistory(webView: IWebView?, url: String?, isReload: Boolean) {}

    open fun onFormResubmission(webView: IWebView?, dontResend: Message?, resend: Message?) {
        // Sends dontResend, so the form data is not submitted again.
        dontResend?.sendToTarget()
    }

    open fun onLoadResource(webView: IWebView?, url: String?) {}

    fun onPageCommitVisible(webView: IWebView?, url: String?) {}

    fun shouldOverrideKeyEvent(webView: IWebView?, event: KeyEvent?): Boolean {
        return false
    }

    fun onUnhandledKeyEvent(webView: IWebView?, event: KeyEvent?) {}

    fun onScaleChanged(webView: IWebView?, oldScale: Float, newScale: Float) {}

    @RequiresApi
    fun onReceivedClientCertRequest(webView: IWebView?, request: ClientCertRequest?) {
        request?.cancel()
    }

    fun onRenderProcessGone(view: IWebView?, listener: RenderProcessGoneListener?): Boolean {
        return false
    }

    @RequiresApi
    open fun onReceivedError(webView: IWebView?, request: WebResourceRequest?, error: WebResourceError?) {}

    @RequiresApi
    open fun shouldInterceptRequest(
        webView: IWebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Delegates with the request's URL as text; a null request or URL becomes a null url in
        // the string overload.
        return shouldInterceptRequest(webView, request?.url?.toString())
    }

    @RequiresApi
    open fun shouldOverrideUrlLoading(webView: IWebView?, request: WebResourceRequest?): Boolean {
        // Overriding the string form therefore covers both entry points; a null request reaches it
        // as a null url.
        return shouldOverrideUrlLoading(webView, request?.url?.toString())
    }

    @RequiresApi
    open fun shouldInterceptRequest(
        webView: IWebView?,
        request: WebResourceRequest?,
        bundle: Bundle?
    ): WebResourceResponse? {
        // The bundle is dropped, and the call resolves through the two-argument overload down to
        // the string one.
        return shouldInterceptRequest(webView, request)
    }

    companion object {

        const val INTERCEPT_BY_ISP = -16

        const val ERROR_UNKNOWN = -1

        const val ERROR_HOST_LOOKUP = -2
        const val ERROR_UNSUPPORTED_SCHEME = -10
        const val ERROR_BAD_URL = -12
        const val ERROR_FILE_NOT_FOUND = -14

        const val ERROR_UNSUPPORTED_AUTH_SCHEME = -3
        const val ERROR_AUTHENTICATION     = -4
        const val ERROR_PROXY_AUTHENTICATION = -5

        const val ERROR_CONNECT = -6
        const val ERROR_IO      = -7
        const val ERROR_TIMEOUT = -8
        const val ERROR_REDIRECT_LOOP = -9


        const val ERROR_FAILED_SSL_HANDSHAKE = -11

        const val ERROR_FILE    = -13


        const val ERROR_TOO_MANY_REQUESTS = -15

    }
}
