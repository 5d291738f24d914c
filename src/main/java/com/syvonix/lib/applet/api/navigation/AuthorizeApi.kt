/*
 * Exposes a single "authorize" bridge event and answers every call with success and null data,
 * without reading param; other event names get no callback.
 */
package com.syvonix.lib.applet.api.navigation

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AuthorizeApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("authorize")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "authorize" -> {
                authorize(param, callback)
            }
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
        // 只返回 success
        callback.onSuccess(null)
    }
}
