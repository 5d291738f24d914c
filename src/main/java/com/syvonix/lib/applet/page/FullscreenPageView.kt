package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.service.AppService

/**
 * A page of an applet that fills its screen: its navigation bar (the page's title, and a back
 * button on every page but the first) over the page.
 */
@SuppressLint("ViewConstructor")
class FullscreenPageView(
    activity: FragmentActivity,
    host: Host,
    path: String,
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

    /** The title the page's config gives it shows in the navigation bar. */
    override fun applyPageConfig(url: String?, navigateType: String?) {
        navigationBar.setTitle(getNavigationBarTitle(url))
        super.applyPageConfig(url, navigateType)
    }

    /** Pulling the page down no longer refreshes it. */
    fun disablePullDown() = pageCore.disablePullDownRefresh()
}
