/*
 * Lets page script turn a confirm-before-leave alert on or off for one page, chosen by webviewId.
 * invoke reads the id and an optional message and hands them to setAlertEnabled. setAlertEnabled
 * runs a block on the matching page through host.invokeOnPage. Whether that block ran decides
 * between onSuccess and onFail.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.FullscreenPageView
import org.json.JSONObject

internal class AlertModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "AlertModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "enableAlertBeforeUnload",
            "disableAlertBeforeUnload"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        when (event) {
            "enableAlertBeforeUnload" -> {
                // optInt yields 0 when "webviewId" is missing or not a number, so a bad request
                // targets id 0.
                val webviewId = orZero(param.optInt("webviewId"))
                // optString yields an empty string when "message" is absent.
                val message = param.optString("message").orEmpty()
                if (setAlertEnabled(webviewId, true, message)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            "disableAlertBeforeUnload" -> {
                val webviewId = orZero(param.optInt("webviewId"))
                // Disabling passes no message and uses the default empty string, since only the
                // enable path shows text.
                if (setAlertEnabled(webviewId, false)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Returns true only if a page with the given webviewId was found and updated.
     */
    private fun setAlertEnabled(webviewId: Int, enabled: Boolean, message: String = ""): Boolean {
        // The flag is set inside the block and read as soon as invokeOnPage returns, so the result
        // is true only if the page block has run by that point.
        var isSupportAlertBeforeUnload = false
        host.invokeOnPage(webviewId) { page ->
            val fullscreen = page as FullscreenPageView
            if (enabled) {
                fullscreen.setAlertBeforeUnload(message)
            } else {
                fullscreen.clearAlertBeforeUnload()
            }
            isSupportAlertBeforeUnload = true
        }
        return isSupportAlertBeforeUnload
    }
}
