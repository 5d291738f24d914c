/*
 * Keeps at most one spare web view: preloadWebView builds one only when none is waiting, and
 * obtainWebView hands it out once and clears the slot, or builds a fresh one from the same
 * arguments.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView

/** A web view made ahead (preloadWebView) for the applet's next page, handed out by obtainWebView. */
class WebViewManager(private val host: Host) {

    private var preloaded: FinWebView? = null

    fun preloadWebView(info: FinAppInfo, reason: String) {
        FLog.d("WebViewManager", "preloadWebView ${info.appId} ($reason)")
        if (preloaded == null) preloaded = FinWebView(host.activity, host.finAppConfig, false, info.isDisableTbs)
    }

    fun obtainWebView(info: FinAppInfo): FinWebView =
        preloaded?.also { preloaded = null } ?: FinWebView(host.activity, host.finAppConfig, false, info.isDisableTbs)
}
