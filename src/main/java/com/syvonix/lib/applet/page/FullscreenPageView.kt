package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.service.AppService

/**
 * A page of an applet that fills its screen: its navigation bar (the page's title, and a back
 * button on every page but the first) over the page.
 */
@SuppressLint("ViewConstructor")
class FullscreenPageView(
    activity: FragmentActivity,
    host: Host,
    val path: String,
    apiContext: ApiContext,
    appService: AppService,
    query: String
) : BasePageView(activity, host, path, apiContext, appService) {

    val navigationBar: NavigationBar

    init {
        View.inflate(context, R.layout.fin_applet_component_page, this)
        pageLayout = findViewById<ViewGroup>(R.id.pageLayout)
        webLayout = findViewById<ViewGroup>(R.id.webLayout)
        coverLayout = findViewById<ViewGroup>(R.id.coverLayout)
        navigationBar = findViewById(R.id.navigationBar)
        pageCore = PageCore(activity, host, appService, apiContext, this, path, query, this, null)
        webLayout.addView(pageCore, -1, -1)
        setContentView(pageLayout)
    }

    /** A player of the page went full screen (or came back): the navigation bar and tab bar hide while it is. */
    fun onFullscreenChanged(isFullscreen: Boolean, animation: Boolean) {
        navigationBar.visibility = if (isFullscreen) View.GONE else View.VISIBLE
        tabBar?.visibility = if (isFullscreen || !tabBarVisible) View.GONE else View.VISIBLE
    }

    /** While a same-layer player of the page is full screen its cover views hide; they show again after. */
    fun hideCoverLayout() = setCoverVisibility(!pageCore.videoEmbeddedFullScreen)

    /** Lays the page's web view out again (a same-layer player went full screen or came back). */
    fun layoutWebView() = pageCore.requestLayout()

    /** The message asked before the page is left (enableAlertBeforeUnload), null when none is. */
    var alertBeforeUnload: String? = null
        private set

    /** Leaving the page first asks [message]. */
    fun setAlertBeforeUnload(message: String) {
        alertBeforeUnload = message
    }

    fun clearAlertBeforeUnload() {
        alertBeforeUnload = null
    }

    /** Whether the page is one of the tab bar's. */
    val isTabBarPage: Boolean get() = path in appConfig.tabBarPages

    /** The tab bar at the page's foot, on a tab page whose applet doesn't draw its own. */
    val tabBar: TabBar? = appConfig.tabBar?.takeIf { isTabBarPage && !appConfig.isCustomTabBar }?.let { config ->
        TabBar(activity, config, appConfig.tabBarPages.indexOf(path)) { host.getPageManager()?.switchTab(it) }.also { bar ->
            bar.id = View.generateViewId()
            pageLayout.addView(bar, RelativeLayout.LayoutParams(-1, -2).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
            (webLayout.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, bar.id)
        }
    }

    /** Whether the applet last asked for the tab bar to show (setTabBarVisible). */
    private var tabBarVisible = true

    fun setTabBarVisible(visible: Boolean, animation: Boolean) {
        tabBarVisible = visible
        tabBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTabBarRedDot(index: Int, visible: Boolean) = tabBar?.setRedDot(index, visible)

    fun setTabBarBadge(index: Int, text: String?) = tabBar?.setBadge(index, text)

    fun setTabBarItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) = tabBar?.setItem(index, text, iconPath, selectedIconPath)

    fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) =
        tabBar?.setStyle(color, selectedColor, backgroundColor, borderStyle)

    /** The page's own title (setNavigationBarTitle), over its config's. */
    fun setNavigationBarTitle(title: String) {
        navigationBarTitle = title
        navigationBar.setTitle(title)
    }

    /** The title the page's config gives it shows in the navigation bar. */
    override fun applyPageConfig(url: String?, navigateType: String?) {
        navigationBar.setTitle(getNavigationBarTitle(url))
        super.applyPageConfig(url, navigateType)
    }

    /** Pulling the page down no longer refreshes it. */
    fun disablePullDown() = pageCore.disablePullDownRefresh()
}
