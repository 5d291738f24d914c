/*
 * Every UI or page call from an applet goes through invokeEvent, whose body is posted to the UI
 * thread. Its parameters are read leniently, and the current page is looked up once. Toasts and
 * the loading dialog are kept in the two fields, so later calls can cancel or reuse what an
 * earlier call showed. Navigation-bar and page events are handed to onPage, and page moves go to
 * the host's page manager. Each event answers its callback exactly once, either with success or
 * with a failure message.
 */
package com.syvonix.lib.applet.jsbridge

import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.widget.Toast
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

/**
 * The screen's side of an applet's UI and page calls: toast and loading on the applet's screen,
 * the current page's navigation bar, pull-down refresh and background, and the moves between the
 * applet's pages (by the page manager).
 */
class JsBridge(private val host: Host) {

    /**
     * Kept so that the next showToast or hideToast can cancel a toast that is still on screen.
     */
    private var toast: Toast? = null
    /**
     * Made on the first showLoading and reused after that; hideLoading only dismisses it, so the
     * same dialog shows again next time.
     */
    private var loading: ProgressDialog? = null

    fun invokeEvent(event: String, params: String?, callback: ICallback) = MainHandler.runOnUiThread {
        // Null or malformed params become an empty object, so every field falls back to its opt
        // default (an empty title, a duration of 1500, a delta of 1).
        val param = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        // Null when there is no current page or it is not a FullscreenPageView; only the
        // navigation-bar and page events need it.
        val page = host.getCurrentPage() as? FullscreenPageView
        when (event) {
            "showToast" -> {
                toast?.cancel()
                // The duration is in milliseconds: 3000 gives LENGTH_LONG, while 2000 or the
                // default 1500 gives LENGTH_SHORT.
                val long = param.optInt("duration", 1500) > 2000
                toast = Toast.makeText(host.activity, param.optString("title"), if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
                    .apply { show() }
                callback.onSuccess(null)
            }
            "hideToast" -> {
                toast?.cancel()
                toast = null
                callback.onSuccess(null)
            }
            "showLoading" -> {
                val dialog = loading ?: ProgressDialog(host.activity).also { loading = it }
                dialog.setMessage(param.optString("title"))
                // With a mask the page below takes no touches while loading shows.
                dialog.setCancelable(!param.optBoolean("mask"))
                dialog.show()
                callback.onSuccess(null)
            }
            "hideLoading" -> {
                loading?.dismiss()
                callback.onSuccess(null)
            }
            "setNavigationBarTitle", "setNavigationBarColor", "showNavigationBarLoading", "hideNavigationBarLoading",
            "hideHomeButton", "startPullDownRefresh", "stopPullDownRefresh", "setBackgroundTextStyle", "setBackgroundColor" -> {
                // These events fail with "page error" when there is no fullscreen page, before any
                // part of the bar is touched.
                if (page == null) callback.fail("page error") else onPage(page, event, param, callback)
            }
            "setPageOrientation" -> {
                // Only "landscape" and "auto" are recognised; a missing or other value locks the
                // screen to portrait.
                host.activity.requestedOrientation = when (param.optString("orientation")) {
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    "auto" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                callback.onSuccess(null)
            }
            "navigateTo", "redirectTo", "reLaunch", "switchTab" -> {
                val pages = host.getPageManager()
                val url = param.optString("url")
                // Nothing moves unless there is a page manager and a non-empty url.
                if (pages == null || url.isEmpty()) {
                    callback.fail("invalid url")
                    return@runOnUiThread
                }
                when (event) {
                    "navigateTo" -> pages.navigateTo(url)
                    "redirectTo" -> pages.redirectTo(url)
                    "reLaunch" -> pages.reLaunch(url)
                    else -> if (!pages.switchTab(url)) {
                        // Returning here keeps onSuccess from also being sent after the failure.
                        callback.fail("can not switch to non-TabBar page")
                        return@runOnUiThread
                    }
                }
                callback.onSuccess(null)
            }
            "navigateBack" -> {
                // A null page manager fails the same way as a refused move back.
                if (host.getPageManager()?.navigateBack(param.optInt("delta", 1)) == true) callback.onSuccess(null)
                else callback.fail("cannot navigate back at first page")
            }
            else -> callback.fail("not supported")
        }
    }

    /**
     * Reached only for the nine bar and page events, and only with a non-null page.
     */
    private fun onPage(page: FullscreenPageView, event: String, param: JSONObject, callback: ICallback) {
        val bar = page.navigationBar
        when (event) {
            "setNavigationBarTitle" -> page.setNavigationBarTitle(param.optString("title"))
            "setNavigationBarColor" -> {
                bar.setBackgroundColor(ColorUtil.parseColor(param.optString("backgroundColor")))
                bar.setFrontColor(ColorUtil.parseColor(param.optString("frontColor")))
            }
            "showNavigationBarLoading" -> bar.setLoading(true)
            "hideNavigationBarLoading" -> bar.setLoading(false)
            // The bar has no home button (only a back button on pages opened over others): nothing to hide.
            "hideHomeButton" -> Unit
            "startPullDownRefresh" -> page.startPullDownRefresh()
            "stopPullDownRefresh" -> page.stopPullDownRefresh()
            "setBackgroundTextStyle" -> page.setBackgroundTextStyle(if (param.optString("textStyle") == "light") "#99ffffff" else "#cc888888")
            "setBackgroundColor" -> page.setBackgroundColor(param.optString("backgroundColor"))
        }
        // Success is sent even for hideHomeButton, which changes nothing.
        callback.onSuccess(null)
    }
}
