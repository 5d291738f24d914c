/*
 * An abstract page view that ties a host, its configs and a PageCore into one page. Route calls
 * store the url, apply the background colour and text style from AppConfig, then hand loading to
 * pageCore; most other queries and actions also delegate to pageCore, so it must be assigned
 * before any of them run. When the shared-webview flag is on, the one webview held by the host's
 * VConsoleManager is moved into this page's pageLayout and is shown, hidden or resized only while
 * this page is its parent. Page events from PageCore toggle that webview or pull-down refresh,
 * filtered by webview id.
 */
package com.syvonix.lib.applet.page

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ui.base.PageBaseView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.BitmapUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.refreshlayout.TextRefreshHeader
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONException
import org.json.JSONObject

abstract class BasePageView(
        context: Context,
        host: Host,
        @JvmField var currentUrl: String?,
        @JvmField protected val apiHandler: ApiContext,
        @JvmField val appService: AppService
) : PageBaseView(context), PageCore.PageCoreListener {

    /**
     * Assigned outside this class; reading it earlier throws UninitializedPropertyAccessException,
     * so every delegating method depends on it being set first.
     */
    lateinit var pageCore: PageCore
    /**
     * Comparing the shared webview's parent with this layout is how each shared-webview method
     * decides whether this page currently owns that webview.
     */
    protected lateinit var pageLayout: ViewGroup
    protected lateinit var webLayout: ViewGroup

    /**
     * Set to false by onShow and to true by onHide.
     */
    @JvmField
    protected var hidden = false
    @JvmField
    protected var navigationBarTitle: String? = null

    @JvmField
    val host = host
    @JvmField
    val finAppConfig: FinAppConfig = host.finAppConfig
    @JvmField
    val appConfig: AppConfig = host.appConfig

    protected lateinit var coverLayout: ViewGroup

    /** The layout of the native views over the page (covers). */
    fun coverContainer(): ViewGroup = coverLayout

    /**
     * Read once at construction; when false, the shared-webview branches in onPageEvent,
     * attachWebView and setWebViewVisible do nothing.
     */
    @JvmField
    protected val sharedWebViewEnabled = VConsoleManager.isEnabled(context, host)

    internal var referrer: NavigationReferrer? = null

    /**
     * Insert and remove events show or hide the shared webview only if this page's pageLayout
     * already holds it, so a page that doesn't own it leaves it alone; for pull-down events,
     * params is the JSON string of webview ids.
     */
    override fun onPageEvent(core: PageCore, event: String?, params: String?, webviewIds: String?) {
        if ("insertHTMLWebView" == event) {
            if (sharedWebViewEnabled)
                host.getVConsoleManager().also { vConsoleManager ->
                    vConsoleManager.getWebView().parent.let {
                        if (it == pageLayout) {
                            vConsoleManager.show()
                        }
                    }
                }
        } else if ("removeHTMLWebView" == event) {
            if (sharedWebViewEnabled)
                host.getVConsoleManager().also { vConsoleManager ->
                    vConsoleManager.getWebView().parent.let {
                        if (it == pageLayout) {
                            vConsoleManager.hide()
                        }
                    }
                }
        } else if ("enablePullDownRefresh" == event) {
            enablePullDownRefreshFor(params)
        } else if ("disablePullDownRefresh" == event) {
            disablePullDownRefreshFor(params)
        }
    }

    /**
     * Service events are ignored at this level.
     */
    override fun onServiceEvent(core: PageCore, event: String?, params: String?, webviewIds: String?) {
    }

    private fun disablePullDownRefreshFor(webviewIds: String?) {
        whatIfWebViewMatches(webviewIds) {
            disablePullDown()
        }
    }

    private fun enablePullDownRefreshFor(webviewIds: String?) {
        whatIfWebViewMatches(webviewIds) {
            enablePullDown()
        }
    }

    /**
     * Moves the shared webview into this page. It sets the webview's visibility from whether the
     * HTML webview is shown, detaches it from its old parent, loads url if it is non-null, then
     * adds it at full size, below the navigation bar unless the host is a component. If this page
     * already holds it, nothing happens, and url is not loaded.
     */
    protected fun attachWebView(url: String?) {
        if (sharedWebViewEnabled) {
            host.getVConsoleManager().also { vConsoleManager ->
                val webView = vConsoleManager.getWebView()
                val parent = webView.parent
                if (parent != pageLayout) {
                    updateWebViewVisibility(vConsoleManager)
                    // The old parent must be removed first because addView throws if the child
                    // still has a parent.
                    parent?.let { (it as ViewGroup).removeView(webView) }
                    if (null != url) {
                        vConsoleManager.loadUrl(url)
                    }
                    val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    if (!host.isComponent()) {
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
                    }
                    pageLayout.addView(webView, layoutParams)
                }
            }
        }
    }

    fun isPageVisible(): Boolean {
        return pageCore.isPageVisible()
    }

    /**
     * Always returns true; the result carries no status.
     */
    fun dispatchPageFlag(flag: Boolean, prevPageWebviewId: String?): Boolean {
        pageCore.dispatchPageFlag(flag, prevPageWebviewId)
        return true
    }

    fun dispatchPageEvent(event: String?, params: String?): Boolean {
        pageCore.dispatchPageEvent(event, params)
        return true
    }

    /**
     * Runs the script only if this page's webview id is in viewIds; null or empty arrays do
     * nothing. The early return means it runs once even with duplicates, e.g. viewIds [7,3,7] with
     * id 7 evaluates once.
     */
    fun evaluateScriptInViews(script: String?, callbackId: String?, viewIds: IntArray?) {
        if (viewIds != null && viewIds.isNotEmpty()) {
            val viewId = pageCore.pageWebView.viewId
            for (i in viewIds) {
                if (i == viewId) {
                    pageCore.evaluateScript(script, callbackId)
                    return
                }
            }
        }
    }

    /**
     * Uses the same id filter and single-run rule as evaluateScriptInViews, but invokes the
     * service with ack.
     */
    open fun invokeJsInViews(service: String?, ack: String?, viewIds: IntArray?) {
        if (viewIds != null && viewIds.isNotEmpty()) {
            val viewId = pageCore.pageWebView.viewId
            for (i in viewIds) {
                if (i == viewId) {
                    pageCore.invokeJs(service, ack)
                    return
                }
            }
        }
    }

    /**
     * A null or empty url is ignored and leaves currentUrl unchanged; otherwise the url is stored
     * before the page config is applied and loading starts.
     */
    fun loadUrl(url: String?, navigateType: String?) {
        FLog.d("Page", "loadUrl($url, $navigateType) view@${this.webViewId}")
        if (TextUtils.isEmpty(url)) return
        this.currentUrl = url

        applyPageConfig(url, navigateType)
    }

    open fun navigateTo(url: String?) {
        FLog.d("Page", "Page route onNavigateTo view@$webViewId, url:$url")
        loadUrl(url, "navigateTo")
    }

    open fun redirectTo(url: String?) {
        FLog.d("Page", "Page route onRedirectTo view@$webViewId, url:$url")
        loadUrl(url, "redirectTo")
    }

    /**
     * Does nothing unless pageCore has an onAppRouteEvent; openType is set first so the route
     * notification reports navigateBack.
     */
    open fun navigateBack() {
        FLog.d("Page", "Page route onNavigateBack view@$webViewId")
        pageCore.onAppRouteEvent?.let { _ ->
            pageCore.openType = "navigateBack"
            pageCore.notifyAppRoute()
        }
    }

    /**
     * The value is applied only when this page owns the shared webview.
     */
    open fun setWebViewVisible(visible: Int) {
        if (sharedWebViewEnabled) {
            host.getVConsoleManager().also { vConsoleManager ->
                vConsoleManager.getWebView().parent.let {
                    if (it == pageLayout) {
                        vConsoleManager.setVisibility(visible)
                    }
                }
            }
        }
    }

    open fun canNavigateBack(): Boolean {
        return pageCore.canGoBack()
    }

    /**
     * Colour and text style are applied to the page and refresh header before pageCore.loadPage
     * starts loading.
     */
    protected open fun applyPageConfig(url: String?, navigateType: String?) {
        val backgroundColor = appConfig.getBackgroundColor(context, url)
        setBackgroundColor(backgroundColor)

        val backgroundTextStyle = appConfig.getBackgroundTextStyle(context, url)
        setBackgroundTextStyle(backgroundTextStyle)

        pageCore.loadPage(navigateType)
    }

    /**
     * Any exception from parsing or applying is logged and swallowed; the refresh header takes the
     * same colour only when it is a View.
     */
    fun setBackgroundColor(backgroundColor: String?) {
        try {
            val userPageBackgroundColor = ColorUtil.parseRGB(backgroundColor)
            pageCore.setBackgroundColor(userPageBackgroundColor)
            val header = pageCore.finRefreshLayout.header
            if (header is View) {
                header.setBackgroundColor(userPageBackgroundColor)
            }
        } catch (e: Exception) {
            FLog.e("Page", null, e)
        }
    }

    /**
     * Only a TextRefreshHeader is styled. The spinner gets the light colour pair only when color
     * is exactly "#99ffffff", and the grey pair for any other value, including null.
     */
    fun setBackgroundTextStyle(color: String?) {
        val header = pageCore.finRefreshLayout.header
        if (header is TextRefreshHeader) {
            header.textView.setTextColor(ColorUtil.parseColor(color))
            val chrysanthemumView = header.chrysanthemumView
            if (TextUtils.equals(color, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"))
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"))
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden covers take no layout space.
     */
    fun setCoverVisibility(isVisible: Boolean) {
        if (isVisible) {
            coverLayout.visibility = View.VISIBLE
        } else {
            coverLayout.visibility = View.GONE
        }
    }

    fun isHtmlLayoutReady(): Boolean {
        return pageCore.htmlWebLayout.isReady()
    }

    fun isHtmlWebLayoutLoading(): Boolean {
        return pageCore.htmlWebLayout.isLoading()
    }

    open fun onShow() {
        hidden = false
        pageCore.onShow()
    }

    open fun onHide() {
        hidden = true
        pageCore.onHide()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FLog.d("Page", "view@$webViewId onAttachedToWindow")
        host.getFinContext().adaptiveListener?.onPageAttached(this)
    }

    /**
     * Besides notifying the adaptive listener, if there is one, this hides the soft keyboard for
     * this view's window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d("Page", "view@$webViewId onDetachedFromWindow")
        host.getFinContext().adaptiveListener?.onPageDetached(this)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun disablePullDown() {
        pageCore.disablePullDownRefresh()
    }

    private fun enablePullDown() {
        pageCore.enablePullDownRefresh()
    }

    /**
     * Starts a refresh only when pageCore is enabled and none is running, so repeated calls don't
     * restart it; always returns true.
     */
    fun startPullDownRefresh(): Boolean {
        val finRefreshLayout = pageCore.finRefreshLayout
        if (pageCore.isEnabled && !finRefreshLayout.isRefreshing) {
            finRefreshLayout.startRefresh(true)
        }
        return true
    }

    /**
     * Stops only a running refresh; always returns true.
     */
    fun stopPullDownRefresh(): Boolean {
        val finRefreshLayout = pageCore.finRefreshLayout
        if (finRefreshLayout.isRefreshing) {
            finRefreshLayout.stopRefresh()
        }
        return true
    }

    /**
     * Runs [what] when no webview ids are given, the ids can't be parsed,
     * or one of the listed ids is this page's webview.
     */
    private fun whatIfWebViewMatches(webviewIds: String?, what: () -> Unit) {
        // Expected input is an object such as {"webviewIds":[2,5]}, which runs what only on pages
        // whose webViewId is 2 or 5.
        if (TextUtils.isEmpty(webviewIds)) {
            what()
        } else {
            try {
                val optJSONArray = JSONObject(webviewIds!!).optJSONArray("webviewIds")
                if (optJSONArray == null) {
                    what()
                } else {
                    val length = optJSONArray.length()
                    if (length < 1) {
                        what()
                    } else {
                        for (i in 0 until length) {
                            // Entries that aren't ints become -1. Each entry equal to this page's
                            // id runs what again, so [4,4] runs it twice on page 4, unlike
                            // evaluateScriptInViews.
                            val optInt = optJSONArray.optInt(i, -1)
                            if (optInt == webViewId) {
                                what()
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // A malformed string falls back to running what, as if no filter were given.
                e.printStackTrace()
                what()
            }
        }
    }

    /**
     * Returns 0 when pageCore has no page webview.
     */
    private fun getViewIdOf(view: FinWebView?): Int {
        return if (view != null) {
            view.viewId
        } else {
            0
        }
    }

    val pageViewUserAgent: String?
        get() = pageCore.currentPageUserAgent

    val htmlWebViewUrl: String?
        get() = pageCore.htmlWebViewUrl

    val htmlWebViewUserAgent: String?
        get() = pageCore.htmlWebViewUserAgent

    val webViewId: Int
        get() = getViewIdOf(pageCore.pageWebView)

    /**
     * Captures the HTML webview when it is shown, otherwise the page webview; full is passed
     * through to BitmapUtils.
     */
    fun captureScreenshot(full: Boolean) : Bitmap? {
        val webView = if (pageCore.isHtmlWebViewShown()) pageCore.htmlWebLayout.webView else pageCore.pageWebView
        return BitmapUtils.captureWebView(webView, full)
    }

    /**
     * Only the HTML web layout receives activity results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pageCore.htmlWebLayout.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Animates the inner view's scrollY over duration milliseconds; the callback is notified as
     * soon as the animation starts, not when it ends.
     */
    fun scrollToY(position: Int, duration: Int, callbackId: String?) {
        ObjectAnimator.ofInt(pageCore.pageWebView.innerView, "scrollY", position).setDuration(duration.toLong()).start()
        pageCore.notifyScrollTo(callbackId)
    }

    fun destroyPage() {
        pageCore.destroy()
    }

    fun isPageReady(): Boolean {
        return pageCore.isPageReady()
    }

    /**
     * A title stored in navigationBarTitle overrides the configured title for every url.
     */
    fun getNavigationBarTitle(url: String?): String {
        return navigationBarTitle ?: appConfig.getNavigationBarTitleText(url)
    }

    /**
     * Called from attachWebView before the shared webview is moved, so it arrives matching whether
     * the HTML webview is shown.
     */
    protected fun updateWebViewVisibility(vConsoleManager: VConsoleManager) {
        if (pageCore.isHtmlWebViewShown()) {
            vConsoleManager.show()
        } else {
            vConsoleManager.hide()
        }
    }
}
