/*
 * Adapts X5 SDK web types to the platform's android.webkit types and to the runtime's
 * dialog-answer interfaces, and turns platform responses back into X5 ones. The dialog, request,
 * history and settings adapters pass calls to the wrapped X5 object as they are made, so they show
 * its current state; the two response converters instead build new response objects from the
 * source's fields once. Item wrappers are made anew on each access. Settings conversion returns
 * the real platform settings when the X5 view runs on a system WebView, and otherwise an adapter
 * over the X5 settings.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import com.tencent.smtt.export.external.interfaces.JsPromptResult as X5JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult as X5JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceRequest as X5WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse as X5WebResourceResponse

// The X5 SDK's types as the platform's (and the runtime's), and back, for TbsWebView.

fun X5JsResult.convert(): JsResult = object : JsResult {
    // Goes to the wrapped X5 result; the receiver is non-null, so unlike JsResultWrapper there is
    // no null case.
    override fun confirm() = this@convert.confirm()
    override fun cancel() = this@convert.cancel()
}

/**
 * cancel and the plain confirm are delegated to the JsResult adapter above; the cast makes the
 * call pick that overload instead of calling this same function again.
 */
fun X5JsPromptResult.convert(): JsPromptResult = object : JsPromptResult, JsResult by (this as X5JsResult).convert() {
    // Passes the prompt's text, which may be null, to the X5 result.
    override fun confirm(result: String?) = this@convert.confirm(result)
}

/**
 * Each getter reads the X5 request when it is called; nothing is copied when the adapter is made.
 */
fun X5WebResourceRequest.convert(): android.webkit.WebResourceRequest = object : android.webkit.WebResourceRequest {
    override fun getUrl(): Uri = this@convert.url
    override fun isForMainFrame() = this@convert.isForMainFrame
    override fun isRedirect() = this@convert.isRedirect
    override fun hasGesture() = this@convert.hasGesture()
    override fun getMethod(): String = this@convert.method
    // A null header map from X5 becomes an empty map, as the platform interface returns a non-null
    // Map.
    override fun getRequestHeaders(): Map<String, String> = this@convert.requestHeaders.orEmpty()
}

/**
 * Builds a new platform response from the X5 response's MIME type, encoding and data stream; both
 * responses hold the same stream object. A status of 0 or less leaves the platform default, and a
 * null reason phrase is sent as OK.
 */
fun X5WebResourceResponse.convert(): android.webkit.WebResourceResponse =
    android.webkit.WebResourceResponse(mimeType, encoding, data).also { response ->
        if (statusCode > 0) response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase ?: "OK")
        // Hands over the same header map object; it is not copied.
        response.responseHeaders = responseHeaders
    }

/**
 * The reverse of the converter above: a status of 0 or less is left at the X5 default, and the
 * reason phrase is passed as it is.
 */
fun android.webkit.WebResourceResponse.convert(): X5WebResourceResponse =
    X5WebResourceResponse(mimeType, encoding, data).also { response ->
        if (statusCode > 0) response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase)
        // Shares the platform response's header map with the X5 response.
        response.responseHeaders = responseHeaders
    }

/**
 * Each call wraps the item anew, so repeated calls give distinct but equal-acting wrappers.
 */
fun com.tencent.smtt.sdk.WebHistoryItem.convert(): android.webkit.WebHistoryItem = X5HistoryItem(this)

/**
 * Reads the X5 item on each call, so it reflects that item's state when asked.
 */
private class X5HistoryItem(private val item: com.tencent.smtt.sdk.WebHistoryItem) : android.webkit.WebHistoryItem() {
    // Reports the X5 item's hashCode as its id, so all wrappers of one item give the same id.
    @Deprecated("") override fun getId() = item.hashCode()
    // These return types are non-null, so a null from the X5 item raises NullPointerException here
    // instead of passing null on.
    override fun getUrl(): String = item.url
    override fun getOriginalUrl(): String = item.originalUrl
    override fun getTitle(): String = item.title
    // The favicon stays nullable, so an item without one gives null.
    override fun getFavicon(): Bitmap? = item.favicon
    // The clone wraps the same X5 item; the item itself is not copied.
    override fun clone(): android.webkit.WebHistoryItem = X5HistoryItem(item)
}

/** The history as the platform's; a missing list (nothing to save or restore) is an empty one. */
fun com.tencent.smtt.sdk.WebBackForwardList?.convert(): android.webkit.WebBackForwardList = X5BackForwardList(this)

/**
 * A null X5 list acts as an empty history: no current item, index -1, size 0.
 */
private class X5BackForwardList(private val list: com.tencent.smtt.sdk.WebBackForwardList?) : android.webkit.WebBackForwardList() {
    // Null both when there is no list and when the list has no current item.
    override fun getCurrentItem() = list?.currentItem?.convert()
    // An index of -1 with a size of 0 keeps an absent list consistent with an empty one.
    override fun getCurrentIndex() = list?.currentIndex ?: -1
    // Wraps only the item asked for, on each call.
    override fun getItemAtIndex(index: Int): android.webkit.WebHistoryItem? = list?.getItemAtIndex(index)?.convert()
    override fun getSize() = list?.size ?: 0
    // The clone shares the same X5 list, or the same null.
    override fun clone(): android.webkit.WebBackForwardList = X5BackForwardList(list)
}

/**
 * The settings as the platform's: those of the system web view [webView] runs on when no X5 core
 * loaded, else the X5 core's own (the few the X5 SDK lacks are kept here).
 */
fun com.tencent.smtt.sdk.WebSettings.convert(webView: com.tencent.smtt.sdk.WebView): android.webkit.WebSettings =
    (webView.view as? android.webkit.WebView)?.settings ?: X5Settings(this)

/**
 * Some of the overridden methods exist only on newer API levels; the lint suppression lets them
 * all be declared here.
 */
@SuppressLint("NewApi")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
private class X5Settings(private val settings: com.tencent.smtt.sdk.WebSettings) : android.webkit.WebSettings() {
    // Holds settings that are not read back from the X5 settings, by setting name. They live only
    // in this wrapper, and convert() makes a new wrapper on every call, so values stored here
    // through one wrapper are not seen by the next, whose getters give false or 0.
    private val extras = HashMap<String, Any?>()
    override fun enableSmoothTransition(): Boolean = settings.enableSmoothTransition()
    // Read only from extras; false until it has been set through this wrapper.
    override fun getAcceptThirdPartyCookies(): Boolean = extras["AcceptThirdPartyCookies"] as? Boolean ?: false
    override fun getAllowContentAccess(): Boolean = settings.getAllowContentAccess()
    override fun getAllowFileAccess(): Boolean = settings.getAllowFileAccess()
    // The setter also sets the X5 settings, but the getter reads extras, so it reports only what
    // was set through this wrapper.
    override fun getAllowFileAccessFromFileURLs(): Boolean = extras["AllowFileAccessFromFileURLs"] as? Boolean ?: false
    override fun getAllowUniversalAccessFromFileURLs(): Boolean = extras["AllowUniversalAccessFromFileURLs"] as? Boolean ?: false
    override fun getBlockNetworkImage(): Boolean = settings.getBlockNetworkImage()
    override fun getBlockNetworkLoads(): Boolean = settings.getBlockNetworkLoads()
    override fun getBuiltInZoomControls(): Boolean = settings.getBuiltInZoomControls()
    override fun getCacheMode(): Int = settings.getCacheMode()
    override fun getCursiveFontFamily(): String? = settings.getCursiveFontFamily()
    override fun getDatabaseEnabled(): Boolean = settings.getDatabaseEnabled()
    override fun getDatabasePath(): String? = settings.getDatabasePath()
    override fun getDefaultFixedFontSize(): Int = settings.getDefaultFixedFontSize()
    override fun getDefaultFontSize(): Int = settings.getDefaultFontSize()
    override fun getDefaultTextEncodingName(): String? = settings.getDefaultTextEncodingName()
    // Maps the enum by constant name; valueOf throws IllegalArgumentException for an X5 constant
    // the platform enum lacks.
    override fun getDefaultZoom(): android.webkit.WebSettings.ZoomDensity? = settings.getDefaultZoom()?.let { android.webkit.WebSettings.ZoomDensity.valueOf(it.name) }
    // 0 until set, since this value is kept only in extras.
    override fun getDisabledActionModeMenuItems(): Int = extras["DisabledActionModeMenuItems"] as? Int ?: 0
    override fun getDisplayZoomControls(): Boolean = settings.getDisplayZoomControls()
    override fun getDomStorageEnabled(): Boolean = settings.getDomStorageEnabled()
    override fun getFantasyFontFamily(): String? = settings.getFantasyFontFamily()
    override fun getFixedFontFamily(): String? = settings.getFixedFontFamily()
    override fun getJavaScriptCanOpenWindowsAutomatically(): Boolean = settings.getJavaScriptCanOpenWindowsAutomatically()
    override fun getJavaScriptEnabled(): Boolean = settings.getJavaScriptEnabled()
    // Same mapping by constant name as getDefaultZoom.
    override fun getLayoutAlgorithm(): android.webkit.WebSettings.LayoutAlgorithm? = settings.getLayoutAlgorithm()?.let { android.webkit.WebSettings.LayoutAlgorithm.valueOf(it.name) }
    override fun getLightTouchEnabled(): Boolean = settings.getLightTouchEnabled()
    override fun getLoadWithOverviewMode(): Boolean = settings.getLoadWithOverviewMode()
    override fun getLoadsImagesAutomatically(): Boolean = settings.getLoadsImagesAutomatically()
    override fun getMediaPlaybackRequiresUserGesture(): Boolean = settings.getMediaPlaybackRequiresUserGesture()
    override fun getMinimumFontSize(): Int = settings.getMinimumFontSize()
    override fun getMinimumLogicalFontSize(): Int = settings.getMinimumLogicalFontSize()
    override fun getMixedContentMode(): Int = settings.getMixedContentMode()
    override fun getNavDump(): Boolean = settings.getNavDump()
    // Read only from extras, false by default.
    override fun getOffscreenPreRaster(): Boolean = extras["OffscreenPreRaster"] as? Boolean ?: false
    // Maps by constant name like the other enum getters.
    override fun getPluginState(): android.webkit.WebSettings.PluginState? = settings.getPluginState()?.let { android.webkit.WebSettings.PluginState.valueOf(it.name) }
    override fun getPluginsEnabled(): Boolean = settings.getPluginsEnabled()
    override fun getSafeBrowsingEnabled(): Boolean = settings.getSafeBrowsingEnabled()
    override fun getSansSerifFontFamily(): String? = settings.getSansSerifFontFamily()
    override fun getSaveFormData(): Boolean = settings.getSaveFormData()
    override fun getSavePassword(): Boolean = settings.getSavePassword()
    override fun getSerifFontFamily(): String? = settings.getSerifFontFamily()
    override fun getStandardFontFamily(): String? = settings.getStandardFontFamily()
    override fun getTextZoom(): Int = settings.getTextZoom()
    override fun getUseWebViewBackgroundForOverscrollBackground(): Boolean = settings.getUseWebViewBackgroundForOverscrollBackground()
    override fun getUseWideViewPort(): Boolean = settings.getUseWideViewPort()
    // Read from extras, 0 when unset; the user agent string goes to the X5 settings instead.
    override fun getUserAgent(): Int = extras["UserAgent"] as? Int ?: 0
    override fun getUserAgentString(): String? = settings.getUserAgentString()
    // Read only from extras, false by default.
    override fun getVideoOverlayForEmbeddedEncryptedVideoEnabled(): Boolean = extras["VideoOverlayForEmbeddedEncryptedVideoEnabled"] as? Boolean ?: false
    // Stored only in extras; the X5 settings are not given this value.
    override fun setAcceptThirdPartyCookies(v: Boolean) { extras.set("AcceptThirdPartyCookies", v) }
    override fun setAllowContentAccess(v: Boolean) { settings.setAllowContentAccess(v) }
    override fun setAllowFileAccess(v: Boolean) { settings.setAllowFileAccess(v) }
    // Sets the X5 settings and records the value in extras for the getter.
    override fun setAllowFileAccessFromFileURLs(v: Boolean) { settings.setAllowFileAccessFromFileURLs(v); extras.set("AllowFileAccessFromFileURLs", v) }
    // Both sets the X5 settings and records the value, like the setter above.
    override fun setAllowUniversalAccessFromFileURLs(v: Boolean) { settings.setAllowUniversalAccessFromFileURLs(v); extras.set("AllowUniversalAccessFromFileURLs", v) }
    override fun setBlockNetworkImage(v: Boolean) { settings.setBlockNetworkImage(v) }
    override fun setBlockNetworkLoads(v: Boolean) { settings.setBlockNetworkLoads(v) }
    override fun setBuiltInZoomControls(v: Boolean) { settings.setBuiltInZoomControls(v) }
    override fun setCacheMode(v: Int) { settings.setCacheMode(v) }
    override fun setCursiveFontFamily(v: String?) { settings.setCursiveFontFamily(v) }
    override fun setDatabaseEnabled(v: Boolean) { settings.setDatabaseEnabled(v) }
    override fun setDatabasePath(v: String?) { settings.setDatabasePath(v) }
    override fun setDefaultFixedFontSize(v: Int) { settings.setDefaultFixedFontSize(v) }
    override fun setDefaultFontSize(v: Int) { settings.setDefaultFontSize(v) }
    override fun setDefaultTextEncodingName(v: String?) { settings.setDefaultTextEncodingName(v) }
    // The reverse mapping by constant name; a null zoom passes through as null.
    override fun setDefaultZoom(v: android.webkit.WebSettings.ZoomDensity?) { settings.setDefaultZoom(v?.let { com.tencent.smtt.sdk.WebSettings.ZoomDensity.valueOf(it.name) }) }
    // Kept only in extras; the X5 settings do not get it.
    override fun setDisabledActionModeMenuItems(v: Int) { extras.set("DisabledActionModeMenuItems", v) }
    override fun setDisplayZoomControls(v: Boolean) { settings.setDisplayZoomControls(v) }
    override fun setDomStorageEnabled(v: Boolean) { settings.setDomStorageEnabled(v) }
    override fun setEnableSmoothTransition(v: Boolean) { settings.setEnableSmoothTransition(v) }
    override fun setFantasyFontFamily(v: String?) { settings.setFantasyFontFamily(v) }
    override fun setFixedFontFamily(v: String?) { settings.setFixedFontFamily(v) }
    override fun setGeolocationDatabasePath(v: String?) { settings.setGeolocationDatabasePath(v) }
    override fun setGeolocationEnabled(v: Boolean) { settings.setGeolocationEnabled(v) }
    override fun setJavaScriptCanOpenWindowsAutomatically(v: Boolean) { settings.setJavaScriptCanOpenWindowsAutomatically(v) }
    override fun setJavaScriptEnabled(v: Boolean) { settings.setJavaScriptEnabled(v) }
    // Maps to the X5 enum by constant name, with null passed as null.
    override fun setLayoutAlgorithm(v: android.webkit.WebSettings.LayoutAlgorithm?) { settings.setLayoutAlgorithm(v?.let { com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.valueOf(it.name) }) }
    override fun setLightTouchEnabled(v: Boolean) { settings.setLightTouchEnabled(v) }
    override fun setLoadWithOverviewMode(v: Boolean) { settings.setLoadWithOverviewMode(v) }
    override fun setLoadsImagesAutomatically(v: Boolean) { settings.setLoadsImagesAutomatically(v) }
    override fun setMediaPlaybackRequiresUserGesture(v: Boolean) { settings.setMediaPlaybackRequiresUserGesture(v) }
    override fun setMinimumFontSize(v: Int) { settings.setMinimumFontSize(v) }
    override fun setMinimumLogicalFontSize(v: Int) { settings.setMinimumLogicalFontSize(v) }
    override fun setMixedContentMode(v: Int) { settings.setMixedContentMode(v) }
    override fun setNavDump(v: Boolean) { settings.setNavDump(v) }
    override fun setNeedInitialFocus(v: Boolean) { settings.setNeedInitialFocus(v) }
    // Kept only in extras, for the matching getter.
    override fun setOffscreenPreRaster(v: Boolean) { extras.set("OffscreenPreRaster", v) }
    // Maps to the X5 enum by constant name; null stays null.
    override fun setPluginState(v: android.webkit.WebSettings.PluginState?) { settings.setPluginState(v?.let { com.tencent.smtt.sdk.WebSettings.PluginState.valueOf(it.name) }) }
    override fun setPluginsEnabled(v: Boolean) { settings.setPluginsEnabled(v) }
    // Maps to the X5 enum by constant name like the other enum setters.
    override fun setRenderPriority(v: android.webkit.WebSettings.RenderPriority?) { settings.setRenderPriority(v?.let { com.tencent.smtt.sdk.WebSettings.RenderPriority.valueOf(it.name) }) }
    override fun setSafeBrowsingEnabled(v: Boolean) { settings.setSafeBrowsingEnabled(v) }
    override fun setSansSerifFontFamily(v: String?) { settings.setSansSerifFontFamily(v) }
    override fun setSaveFormData(v: Boolean) { settings.setSaveFormData(v) }
    override fun setSavePassword(v: Boolean) { settings.setSavePassword(v) }
    override fun setSerifFontFamily(v: String?) { settings.setSerifFontFamily(v) }
    override fun setStandardFontFamily(v: String?) { settings.setStandardFontFamily(v) }
    override fun setSupportMultipleWindows(v: Boolean) { settings.setSupportMultipleWindows(v) }
    override fun setSupportZoom(v: Boolean) { settings.setSupportZoom(v) }
    override fun setTextZoom(v: Int) { settings.setTextZoom(v) }
    override fun setUseWebViewBackgroundForOverscrollBackground(v: Boolean) { settings.setUseWebViewBackgroundForOverscrollBackground(v) }
    override fun setUseWideViewPort(v: Boolean) { settings.setUseWideViewPort(v) }
    // Kept only in extras; setUserAgentString is the one that reaches X5.
    override fun setUserAgent(v: Int) { extras.set("UserAgent", v) }
    override fun setUserAgentString(v: String?) { settings.setUserAgentString(v) }
    // Kept only in extras and read back by the matching getter.
    override fun setVideoOverlayForEmbeddedEncryptedVideoEnabled(v: Boolean) { extras.set("VideoOverlayForEmbeddedEncryptedVideoEnabled", v) }
    override fun supportMultipleWindows(): Boolean = settings.supportMultipleWindows()
    override fun supportZoom(): Boolean = settings.supportZoom()
}
