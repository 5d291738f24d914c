package com.syvonix.lib.applet.page

import android.content.Intent
import android.view.ViewGroup
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.keyboard.DelayedKeyboardHeightListener
import com.syvonix.lib.applet.utils.keyboard.RulerKeyboardHeightProvider
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The pages of a running applet, a stack in its host's root layout: the first page opens at
 * launch, navigateTo opens one over the current, navigateBack closes the top ones, redirectTo
 * replaces the top one, reLaunch all of them. What the service sends pages goes to those it names
 * by web view id, or to all. The screen's keyboard is measured while the pages show: its height,
 * once settled, goes to the service and the top page (onKeyboardHeightChange, in the page's pixels).
 */
class PageManager(private val host: Host, private val apiContext: ApiContext, private val appService: AppService) {

    private val pages = mutableListOf<FullscreenPageView>()
    private var relaunched = false

    private val keyboard = RulerKeyboardHeightProvider(host.activity)
    private val keyboardListener = object : DelayedKeyboardHeightListener() {
        override fun onKeyboardHeightShown(height: Int) = onKeyboardHeightChange(height)
        override fun onKeyboardHeightHidden(height: Int) = onKeyboardHeightChange(height)
    }

    init {
        keyboardListener.attach(keyboard)
        host.activity.window.decorView.post { if (!host.activity.isFinishing) keyboard.showPopups() }
    }

    private fun onKeyboardHeightChange(height: Int) {
        val params = JSONObject().put("height", height.pxToDp(host.activity).roundToInt())
        host.sendToServiceJSBridge("onKeyboardHeightChange", params.toString(), getCurrentPageId(), null)
        currentPage()?.pageCore?.dispatchEvent("onKeyboardHeightChange", params)
    }

    fun currentPage(): BasePageView? = pages.lastOrNull()

    val currentPage: BasePageView? get() = currentPage()

    fun topPage(): BasePageView? = currentPage()

    fun getCurrentPageId(): Int? = currentPage()?.webViewId

    fun getPage(viewId: Int): BasePageView? = pages.firstOrNull { it.webViewId == viewId }

    fun getPageCore(viewId: Int): PageCore? = getPage(viewId)?.pageCore

    fun pages(): List<BasePageView> = pages.toList()

    /** Whether the pages were opened anew (reLaunch) since the applet launched. */
    fun isRelaunch() = relaunched

    fun launch(url: String) = open(url, "appLaunch")

    fun navigateTo(url: String) {
        val from = pages.lastOrNull()
        from?.onHide()
        open(url, "navigateTo", from)
    }

    fun redirectTo(url: String) {
        pages.removeLastOrNull()?.let { close(it) }
        open(url, "redirectTo")
    }

    fun reLaunch(url: String) {
        pages.forEach { close(it) }
        pages.clear()
        relaunched = true
        open(url, "reLaunch")
    }

    /** Opens the tab page [url] alone (the other pages close); false when it is no tab page. */
    fun switchTab(url: String): Boolean {
        val path = url.removePrefix("/").substringBefore("?")
        if (path !in host.appConfig.tabBarPages) return false
        if (pages.size == 1 && pages[0].path == path) return true
        pages.forEach { close(it) }
        pages.clear()
        open(path, "switchTab")
        return true
    }

    /**
     * Closes the top [delta] pages (the first page stays); false when there is none to close. When
     * the top page asks before it is left, its message shows first and only its confirm goes back.
     */
    fun navigateBack(delta: Int = 1): Boolean {
        if (pages.size < 2) return false
        val message = pages.last().alertBeforeUnload
        if (message != null) {
            android.app.AlertDialog.Builder(host.activity).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> pages.last().clearAlertBeforeUnload(); navigateBack(delta) }
                .show()
            return true
        }
        repeat(delta.coerceIn(1, pages.size - 1)) { close(pages.removeAt(pages.size - 1)) }
        pages.last().let {
            it.onShow()
            it.navigateBack()
        }
        return true
    }

    private fun open(url: String, openType: String, from: BasePageView? = null) {
        val path = url.removePrefix("/").substringBefore("?")
        val page = FullscreenPageView(host.activity, host, path, apiContext, appService, url.substringAfter("?", ""))
        if (from != null) page.referrer = NavigationReferrer().apply { title = from.getNavigationBarTitle(from.currentUrl); this.path = from.currentUrl }
        if (pages.isNotEmpty()) page.navigationBar.setOnBackListener { navigateBack() }
        pages.add(page)
        host.rootLayout().addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        page.loadUrl(path, openType)
        page.onShow()
    }

    private fun close(page: BasePageView) {
        host.rootLayout().removeView(page)
        page.destroyPage()
    }

    /** The service's [event] to the page scripts of [viewIds] (all pages when none is named). */
    fun notifyPages(event: String?, params: String?, viewIds: IntArray?) =
        targets(viewIds).forEach { it.pageCore.pageWebView.sendToPageJSBridge(event, params, it.webViewId, null) }

    /** The service's [event] to the page views of [viewIds] (all pages when none is named). */
    fun dispatchToPages(event: String?, params: String?, viewIds: IntArray?) =
        targets(viewIds).forEach { it.dispatchPageEvent(event, params) }

    private fun targets(viewIds: IntArray?): List<BasePageView> =
        if (viewIds == null || viewIds.isEmpty()) pages.toList() else pages.filter { it.webViewId in viewIds }

    fun onServiceReady() = pages.forEach { it.pageCore.onServiceReady() }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        pages.forEach { it.onActivityResult(requestCode, resultCode, data) }

    /** What plays in the pages (their web views' media), as the loader resumes it with the screen. */
    fun getMediaManager(): PageManager = this

    fun onResume() = pages.forEach { it.pageCore.pageWebView.onResume() }

    fun onDestroy() {
        keyboardListener.detach()
        keyboard.dismissPopups()
        pages.forEach { it.destroyPage() }
        pages.clear()
    }
}
