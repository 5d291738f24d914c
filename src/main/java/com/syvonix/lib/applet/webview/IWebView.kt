/*
 * Puts a web view behind one interface that covers navigation, loading, JavaScript interfaces,
 * history, zoom, scrolling, state saving and client callbacks, plus members marked @hide for
 * engine-specific features. Events reach callers through this package's WebViewClient and
 * WebChromeClient, not android.webkit's. As an IJSBridgeEventSender, each instance is also a
 * target for bridge events, identified by its view hash.
 */
package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.webkit.WebView
import com.syvonix.lib.applet.jsbridge.IJSBridgeEventSender

interface IWebView : IJSBridgeEventSender {

    /**
     * Uses the implementing object's hashCode as the bridge's view hash. getViewId defaults to the
     * same value, so the two match unless one of them is overridden.
     */
    override fun getViewHash(): Int = hashCode()

    /**
     * @hide
     */
    fun capturePicture(): Picture

    /**
     * @hide
     */
    fun documentHasImages(response: Message?)

    /**
     * @hide
     */
    fun requestFocusNodeHref(message: Message?)

    /**
     * @hide
     */
    fun requestImageRef(message: Message?)

    /**
     * @hide
     */
    fun getScale(): Float

    /**
     * @hide
     */
    fun getProgress(): Int

    /**
     * @hide
     */
    fun freeMemory()

    /**
     * @hide
     */
    fun isUseX5Core(): Boolean

    /**
     * @hide
     */
    fun isTbsWebView(): Boolean

    /**
     * @hide
     */
    fun isDestroyed(): Boolean

    /**
     * @hide
     */
    fun setDestroyed(destroyed: Boolean)

    /**
     * @hide
     */
    fun getViewId(): Int = getViewHash()

    /**
     * @hide
     */
    fun getWebScrollX(): Int

    /**
     * @hide
     */
    fun getWebScrollY(): Int

    /**
     * @hide
     */
    fun getVisibleTitleHeight(): Int

    /**
     * @hide
     */
    fun setHorizontalScrollbarOverlay(overlay: Boolean)

    /**
     * @hide
     */
    fun setVerticalScrollbarOverlay(overlay: Boolean)

    /**
     * @hide
     */
    fun overlayHorizontalScrollbar(): Boolean

    /**
     * @hide
     */
    fun overlayVerticalScrollbar(): Boolean

    /**
     * @hide
     */
    fun pageUp(top: Boolean): Boolean

    /**
     * @hide
     */
    fun pageDown(bottom: Boolean): Boolean

    /**
     * @hide
     */
    fun getRendererPriorityWaivedWhenNotVisible(): Boolean

    /**
     * @hide
     */
    fun setNetworkAvailable(networkUp: Boolean)

    /**
     * @hide
     */
    fun isWebViewShouldBeTouched(): Boolean

    /**
     * @hide
     */
    fun setWebViewShouldBeTouched(shouldBeTouched: Boolean)

    /**
     * @hide
     */
    fun getInnerView(): View?

    /**
     * @hide
     */
    fun addToInnerView(view: View, width: Int, height: Int)

    /**
     * @hide
     */
    fun addToInnerView(view: View, params: ViewGroup.LayoutParams)

    /**
     * @hide
     */
    fun setMapTrackballToArrowKeys(setMap: Boolean)

    /**
     * @hide
     */
    fun createPrintDocumentAdapter(documentName: String?): Any?

    /**
     * @hide
     */
    fun getRendererRequestedPriority(): Int

    /**
     * @hide
     */
    fun setRendererPriorityPolicy(
        rendererRequestedPriority: Int,
        waivedWhenNotVisible: Boolean
    )

    /**
     * @hide
     */
    fun getOriginalUrl(): String?

    /**
     * @hide
     */
    fun flingScroll(velocityX: Int, velocityY: Int)

    /**
     * @hide
     */
    fun isPrivateBrowsingEnabled(): Boolean

    /**
     * @hide
     */
    fun getCertificate(): SslCertificate?

    /**
     * @hide
     */
    fun setCertificate(certificate: SslCertificate?)

    /**
     * @hide
     */
    interface ScrollChangeListener {
        // Receives the new horizontal and vertical offsets first, then the previous pair.
        fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int)
    }

    /**
     * @hide
     */
    fun setOnScrollListener(scrollChangeListener: ScrollChangeListener?)

    /**
     * Takes this package's WebChromeClient, whose defaults leave JavaScript dialogs to the web
     * view and refuse geolocation unless overridden.
     */
    fun setWebChromeClient(client: WebChromeClient?)

    /**
     * Takes this package's WebViewClient, whose defaults cancel SSL errors, HTTP auth and client
     * certificate requests unless overridden.
     */
    fun setWebViewClient(webViewClient: WebViewClient?)

    /**
     * The scale is in percent, so 150 asks for one and a half times the normal size.
     */
    fun setInitialScale(scaleInPercent: Int)

    /**
     * Returns the view to place in a layout; it may be null, so check it before adding it.
     */
    fun getWebView(): View?

    fun getWebViewClient(): WebViewClient?

    fun getWebChromeClient(): WebChromeClient?

    fun addJavascriptInterface(`object`: Any, name: String)

    fun canGoBack(): Boolean

    /**
     * Negative steps move back through history and positive steps move forward; canGoBackOrForward
     * tells whether a given count is possible.
     */
    fun goBackOrForward(steps: Int)

    fun getContentHeight(): Int

    fun removeJavascriptInterface(name: String)

    fun reload()

    fun getSettings(): WebSettings?

    fun getFavicon(): Bitmap?

    fun stopLoading()

    fun setDownloadListener(listener: DownloadListener?)

    fun savePassword(host: String?, username: String?, password: String?)

    fun invokeZoomPicker()

    fun canGoBackOrForward(steps: Int): Boolean

    fun setScrollBarEnabled(x: Boolean, y: Boolean)

    /**
     * The map supplies extra HTTP request headers for this load.
     */
    fun loadUrl(url: String?, map: MutableMap<String, String>?)

    fun goBack()

    fun destroy()

    fun canGoForward(): Boolean

    /**
     * data is sent as the body of a POST request to url.
     */
    fun postUrl(url: String?, data: ByteArray?)

    fun loadUrl(url: String?)

    fun clearHistory()

    fun getUrl(): String?

    fun setPictureListener(listener: WebView.PictureListener?)

    fun saveWebArchive(filename: String)

    fun clearSslPreferences()

    fun saveWebArchive(basename: String?, autoname: Boolean, callback: ValueCallback<String>?)

    fun onResume()

    fun copyBackForwardList(): WebBackForwardList?

    fun zoomOut(): Boolean

    fun onPause()

    fun setScrollBarStyle(styleInOverview: Int)

    fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>?

    fun hitTestResult(): HitTestResult

    /**
     * baseURL resolves relative links inside data, and historyUrl is what the history entry
     * records.
     */
    fun loadDataWithBaseURL(
        baseURL: String?,
        data: String?,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    )

    fun setHttpAuthUsernamePassword(
        host: String?,
        realm: String?,
        username: String?,
        password: String?
    )

    fun clearFormData()

    fun zoomIn(): Boolean

    fun clearView()

    /**
     * Unlike loadDataWithBaseURL, this has no base URL parameter, so use that method when data
     * holds relative links.
     */
    fun loadData(
        data: String?,
        mimeType: String?,
        encoding: String?
    )

    fun goForward()

    fun getTitle(): String?

    fun pauseTimers()

    fun saveState(outState: Bundle): WebBackForwardList?

    fun clearCache(includeDiskFiles: Boolean)

    fun resumeTimers()

    /**
     * Takes a Bundle filled earlier by saveState; both methods return the back-forward list, or
     * null.
     */
    fun restoreState(inState: Bundle): WebBackForwardList?

    fun canZoomIn(): Boolean

    fun canZoomOut(): Boolean

}
