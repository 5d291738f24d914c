/*
 * Serves the tab-bar calls made by a page: invoke first checks that the runtime's current page has
 * a built-in tab bar, then sends each event to a helper that updates that page and answers the
 * callback. Calls that take an index share one validation path. The visibility and red-dot calls
 * each reuse one helper, with a boolean for show or hide.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.FullscreenPageView
import org.json.JSONObject

internal class TabBarApi(
    private val host: Host
) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf(
        "setTabBarBadge",
        "removeTabBarBadge",
        "showTabBarRedDot",
        "hideTabBarRedDot",
        "showTabBar",
        "hideTabBar",
        "setTabBarStyle",
        "setTabBarItem"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The checks run in order (no page, custom tab bar, then a page without a tab bar), and
        // each one fails with a message before any event is handled.
        val currentPage = host.runtime?.currentPage
        if (currentPage == null) {
            callback.fail("not TabBar page")
            return
        }
        val page = currentPage as FullscreenPageView

        if (page.appConfig.isCustomTabBar) {
            callback.fail("custom TabBar")
            return
        }

        if (!page.isTabBarPage) {
            callback.fail("not TabBar page")
            return
        }

        // Each name returned by apis() has a branch here.
        when (event) {
            "setTabBarBadge" -> setTabBarBadge(page, param, callback)
            "removeTabBarBadge" -> removeTabBarBadge(page, param, callback)
            "hideTabBar" -> setTabBarVisible(page, param, callback, false)
            "showTabBar" -> setTabBarVisible(page, param, callback, true)
            "showTabBarRedDot" -> setTabBarRedDot(page, param, callback, true)
            "hideTabBarRedDot" -> setTabBarRedDot(page, param, callback, false)
            "setTabBarStyle" -> setTabBarStyle(page, param, callback)
            "setTabBarItem" -> setTabBarItem(page, param, callback)
        }
    }

    private fun setTabBarVisible(page: FullscreenPageView, param: JSONObject, callback: ICallback, visible: Boolean) {
        // A missing "animation" key reads as false, so the change is made without animation.
        val animation = param.optBoolean("animation")
        page.setTabBarVisible(visible, animation)
        callback.onSuccess(null)
    }

    private fun setTabBarRedDot(page: FullscreenPageView, param: JSONObject, callback: ICallback, visible: Boolean) {
        invokeWithIndex(param, callback) { index ->
            page.setTabBarRedDot(index, visible)
        }
    }

    /**
     * Runs the action only when "index" is present and non-negative, then reports success. A
     * missing key or a value such as -1 fails with no message and skips the action.
     */
    private fun invokeWithIndex(param: JSONObject, callback: ICallback, function: (Int) -> Unit) {
        if (param.has("index")) {
            val index = param.getInt("index")
            if (index < 0) {
                callback.onFail()
            } else {
                function(index)
                callback.onSuccess(null)
            }
        } else {
            callback.onFail()
        }
    }

    private fun setTabBarItem(page: FullscreenPageView, param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) { index ->
            val text = if (param.has("text")) param.optString("text") else null
            val iconPath = param.optString("iconPath")
            val selectedIconPath = param.optString("selectedIconPath")
            page.setTabBarItem(index, text, iconPath, selectedIconPath)
        }
    }

    private fun setTabBarStyle(page: FullscreenPageView, param: JSONObject, callback: ICallback) {
        // Each style field missing from the param is passed on as an empty string.
        val color = param.optString("color")
        val selectedColor = param.optString("selectedColor")
        val backgroundColor = param.optString("backgroundColor")
        val borderStyle = param.optString("borderStyle")

        page.setTabBarStyle(color, selectedColor, backgroundColor, borderStyle)
        callback.onSuccess(null)
    }

    private fun removeTabBarBadge(page: FullscreenPageView, param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) { index ->
            page.setTabBarBadge(index, null)
        }
    }

    private fun setTabBarBadge(page: FullscreenPageView, param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) { index ->
            val text = param.optString("text")
            page.setTabBarBadge(index, text)
        }
    }
}
