/*
 * Builds an applet page view by inflating the page layout, putting a PageCore into the web
 * container so it fills it, and making the page layout the content view with gestures turned off.
 * When the page is shown, it runs the base show handling first and then attaches its web view with
 * the "hide" argument.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.AppService

@SuppressLint("ViewConstructor")
internal class AppletPageView
constructor(
    activity: FragmentActivity,
    host: Host,
    path: String,
    apiContext: ApiContext,
    appService: AppService,
    query: String
) : BasePageView(activity, host, path, apiContext, appService) {

    init {
        View.inflate(context, R.layout.fin_applet_component_page, this)
        pageLayout = findViewById<ViewGroup>(R.id.pageLayout)
        webLayout = findViewById<ViewGroup>(R.id.webLayout)
        // Clipping is turned off so the PageCore's content may draw outside the web container's
        // bounds and padding.
        webLayout.clipChildren = false
        webLayout.clipToPadding = false
        coverLayout = findViewById<ViewGroup>(R.id.coverLayout)

        pageCore = PageCore(activity, host, appService, apiContext, this, path, query, this, null)
        // A width and height of -1 mean MATCH_PARENT, so the PageCore fills the web container.
        webLayout.addView(pageCore, -1, -1)

        setContentView(pageLayout)
        enableGesture = false
    }

    override fun onShow() {
        super.onShow()
        attachWebView("hide")
    }

}
