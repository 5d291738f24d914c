/*
 * Answers the single getFinstoreConfig call by reading the host's config string and passing it to
 * the callback as a JSON object.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class FinstoreConfigApi(private val host: Host) : BaseApi(host.activity) {
    override fun apis(): Array<String> {
        return arrayOf("getFinstoreConfig")
    }

    override fun invoke(event: String, param: JSONObject?, callback: ICallback) {
        when (event) {
            "getFinstoreConfig" -> sendFinstoreConfig(callback)
        }
    }

    private fun sendFinstoreConfig(callback: ICallback) {
        // An empty string fails. So does a string that is not a JSON object, because the
        // JSONObject constructor throws and the catch reports failure.
        try {
            val finstoreConfig: String = host.getFinstoreConfig()
            if (finstoreConfig.isEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(JSONObject(finstoreConfig))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }
}
