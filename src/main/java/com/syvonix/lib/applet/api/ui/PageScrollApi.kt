/*
 * Handles the page-scroll call by scrolling the host's current page when it is visible, and
 * reports success or failure through the callback.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dp2px
import org.json.JSONObject

internal class PageScrollApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf("pageScrollTo")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> scrollPage(param, callback)
        }
    }

    private fun scrollPage(param: JSONObject, callback: ICallback) {
        // An empty parameter object fails at once, while any missing key read below becomes 0 or
        // an empty string.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val page = host.currentPage
        val pageVisibility = page?.isPageVisible() == true
        if (pageVisibility) {
            // scrollTop is passed through dp2px before the scroll, but duration is used as given.
            val scrollTop = context.dp2px(param.optInt("scrollTop").toFloat())
            val duration = param.optInt("duration")
            val id = param.optString("scrollId")
            page?.scrollToY(scrollTop, duration, id)
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }
}
