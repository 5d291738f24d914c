/*
 * Gives defaults for the page-level callbacks a web view raises, so subclasses override only what
 * they handle. Callbacks take IWebView instead of android.webkit.WebView, and JavaScript dialogs
 * use this package's JsResult types. The boolean defaults mostly return false, which leaves
 * handling to the web view. The defaults that receive a callback answer it at once: the quota
 * stays at its current value, the file chooser gets null and geolocation is refused.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebStorage

open class WebChromeClient {

    open fun onProgressChanged(webView: IWebView?, newProgress: Int) {}

    open fun onReceivedTitle(webView: IWebView?, title: String?) {}

    open fun onReceivedIcon(webView: IWebView?, icon: Bitmap?) {}

    open fun onReceivedTouchIconUrl(webView: IWebView?, url: String?, precomposed: Boolean) {}

    open fun onShowCustomView(paramView: View?, paramCustomViewCallback: CustomViewCallback?) {}

    open fun onHideCustomView() {}

    open fun onCreateWindow(
        view: IWebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // False means no new window was created, so resultMsg is left unsent.
        return false
    }

    fun onRequestFocus(webView: IWebView?) {}

    open fun onCloseWindow(webView: IWebView?) {}

    open fun onJsAlert(
        webView: IWebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return false
    }

    open fun onJsConfirm(
        webView: IWebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return false
    }

    open fun onJsPrompt(
        view: IWebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        return false
    }

    open fun onJsBeforeUnload(
        webView: IWebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        return false
    }

    @Deprecated("")
    open fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        // Passing the current quota back grants no extra space while still answering the updater.
        @Suppress("DEPRECATION")
        quotaUpdater?.updateQuota(quota)
    }

    open fun getVisitedHistory(callback: ValueCallback<Array<String>>?) {}

    @Deprecated("")
    open fun onJsTimeout(): Boolean {
        // Returning true asks for the long-running script to be stopped.
        return true
    }

    open fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return false
    }

    open fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    open fun getVideoLoadingProgressView(): View? {
        return null
    }

    open fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        // Answering with null tells the page that no file was picked.
        uploadMsg?.onReceiveValue(null)
    }

    open fun onShowFileChooser(
        webView: IWebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // False means no chooser is shown; an override that returns true must later answer
        // filePathCallback.
        return false
    }

    open fun onPermissionRequest(request: PermissionRequest?) {}

    fun onPermissionRequestCanceled(request: PermissionRequest?) {}

    open fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Refuses the origin, and because retain is false the refusal is not remembered, so the
        // page can ask again.
        callback?.invoke(origin, false, false)
    }

    open fun onGeolocationPermissionsHidePrompt() {}

    @Deprecated("")
    fun onShowCustomView(
        view: View?,
        requestedOrientation: Int,
        callback: CustomViewCallback?
    ) {
    }

}
