/*
 * Exposes page and UI calls to the bridge, and drops the navigation calls from the list when the
 * host is a component. Asynchronous calls go unchanged to the JsBridge as JSON text. The
 * synchronous path answers only getWebViewUrlSync: it reads the page state on the main thread and
 * returns a success or failure result string.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JsBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

internal class WebViewUrlSyncApi(host: Host, bridge: JsBridge) : SyncApi(host.activity) {
    private val host = host
    private val bridge = bridge
    override fun apis(): Array<String> {
        // For a component host, switchTab, navigateTo, redirectTo, reLaunch and navigateBack are
        // left out, and the other fifteen names match.
        return if (host.isComponent) {
            arrayOf(
                "showToast",
                "hideToast",
                "showLoading",
                "hideLoading",
                "setNavigationBarTitle",
                "setNavigationBarColor",
                "showNavigationBarLoading",
                "hideNavigationBarLoading",
                "startPullDownRefresh",
                "stopPullDownRefresh",
                "setBackgroundTextStyle",
                "setBackgroundColor",
                "hideHomeButton",
                "setPageOrientation",
                "getWebViewUrlSync"
            )
        } else {
            arrayOf(
                "switchTab",
                "navigateTo",
                "redirectTo",
                "reLaunch",
                "navigateBack",
                "showToast",
                "hideToast",
                "showLoading",
                "hideLoading",
                "setNavigationBarTitle",
                "setNavigationBarColor",
                "showNavigationBarLoading",
                "hideNavigationBarLoading",
                "startPullDownRefresh",
                "stopPullDownRefresh",
                "setBackgroundTextStyle",
                "setBackgroundColor",
                "hideHomeButton",
                "setPageOrientation",
                "getWebViewUrlSync"
            )
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The callback goes to the bridge as it is, and only the param is turned into JSON text.
        bridge.invokeEvent(event, param.toString(), callback)
    }

    override fun invoke(event: String, param: JSONObject): String? {
        // Any other event gives null from the synchronous path.
        return when (event) {
            "getWebViewUrlSync" -> getWebViewUrl(event)
            else -> null
        }
    }

    // Reads the current page's web-view URL on the main thread and blocks until it is available.
    private fun getWebViewUrl(event: String): String {
        var ret = ""
        // The latch has a count of one, and each branch of the posted block counts it down exactly
        // once, so await returns after whichever result was set.
        val latch = CountDownLatch(1)
        MainHandler.get().post {
            val page = host.currentPage
            if (page == null) {
                ret = getFailureRes(event, "page error")
                latch.countDown()
                return@post
            }
            val pageCore = page.pageCore
            if (!pageCore.isWebViewPage) {
                ret = getFailureRes(event, "not web-view page")
                latch.countDown()
                return@post
            }
            // A null URL is reported as an empty "data" string inside a success result.
            ret = getSuccessRes(event).put("data", pageCore.htmlWebViewUrl ?: "").toString()
            latch.countDown()
        }
        try {
            latch.await()
        } catch (e: Throwable) {
            ret = getFailureRes(event, e.localizedMessage)
        }
        return ret
    }

}
