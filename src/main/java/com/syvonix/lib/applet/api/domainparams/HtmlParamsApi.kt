/*
 * Answers the "getNonBusinessDomainHtmlParams" call with a JSON object holding the applet's
 * display name, its avatar and the domain URL registered under "business". Any other event name is
 * ignored and the callback is not called.
 */
package com.syvonix.lib.applet.api.domainparams

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONException
import org.json.JSONObject

class HtmlParamsApi(context: Context, private val host: Host) : BaseApi(context) {

    companion object {
        private const val GET_NON_BUSINESS_HTML_PARAMS = "getNonBusinessDomainHtmlParams"
    }

    override fun apis(): Array<String> {
        return arrayOf(GET_NON_BUSINESS_HTML_PARAMS)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            GET_NON_BUSINESS_HTML_PARAMS -> sendHtmlParams(callback)
        }
    }

    private fun sendHtmlParams(callback: ICallback) {
        val ret = JSONObject()
        try {
            val appInfo = host.finAppInfo
            // Falls back to the app id when the title is null, empty or whitespace only, so a
            // title of "  " yields appId.
            ret.put("appName", appInfo.appTitle.let {
                if (it.isNullOrBlank()) {
                    appInfo.appId
                } else {
                    it
                }
            })
            ret.put("appAvatar", appInfo.appAvatar)

            // When domainChecker is null, put receives null, and in org.json that leaves no "url"
            // key in the result.
            ret.put("url", host.getAppletContext().domainChecker?.getDomainUrl("business"))
            callback.onSuccess(ret)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
