/*
 * Handles showShareMenu and hideShareMenu by turning the optional "menus" array into a list of
 * recognised share entries and setting the current page's showForwardMenuByAppletApi flag from it.
 * Only "shareAppMessage" and "shareTimeline" are kept from the input, and both methods finish with
 * onSuccess(null). Event names other than these two reach neither method.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.JsonUtils
import org.json.JSONObject

class ShareMenuApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> showShareMenu(param, callback)
            "hideShareMenu" -> hideShareMenu(param, callback)
        }
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // Default when no usable menus array is given: hide both entries.
        val menuList = arrayListOf("shareAppMessage", "shareTimeline")
        if (!JsonUtils.isEmpty(param)) {
            val menus = param.optJSONArray("menus")
            if (menus != null) {
                val length = menus.length()
                if (length > 0) {
                    menuList.clear()
                    for (index in 0 until length) {
                        val item = menus.optString(index)
                        if (item == "shareAppMessage" || item == "shareTimeline") {
                            menuList.add(item)
                        }
                    }
                }
            }
        }

        // A non-empty array with no recognised names, e.g. ["foo"], empties the list, so it falls
        // back to hiding both.
        if (!menuList.contains("shareAppMessage") && !menuList.contains("shareTimeline")) {
            menuList.add("shareAppMessage")
            menuList.add("shareTimeline")
        }

        // Only shareAppMessage touches the page; ["shareTimeline"] alone leaves the flag unchanged
        // but still reports success.
        if (menuList.contains("shareAppMessage")) {
            host.getCurrentPage()?.pageCore?.run {
                showForwardMenuByAppletApi = false
            }
        }
        callback.onSuccess(null)
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Default shows only shareAppMessage.
        val menuList = arrayListOf("shareAppMessage")

        if (!JsonUtils.isEmpty(param)) {
            val menus = param.optJSONArray("menus")
            if (menus != null) {
                val length = menus.length()
                if (length > 0) {
                    menuList.clear()
                    for (index in 0 until length) {
                        val item = menus.optString(index)
                        if (item == "shareAppMessage" || item == "shareTimeline") {
                            menuList.add(item)
                        }
                    }
                }
            }
        }
        // Unlike hideShareMenu there is no fallback: ["foo"] leaves the list empty, so the flag
        // stays as it was while the call still succeeds.
        if (menuList.contains("shareAppMessage") || menuList.contains("shareTimeline")) {
            host.getCurrentPage()?.pageCore?.run {
                showForwardMenuByAppletApi = true
            }
        }
        callback.onSuccess(null)
    }
}
