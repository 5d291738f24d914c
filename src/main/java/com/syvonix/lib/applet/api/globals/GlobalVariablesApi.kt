/*
 * Answers the synchronous getGlobalVariables call with a success response that carries the launch
 * options and a dataType of String. The launch options are built from the host's start parameters
 * and app config.
 */
package com.syvonix.lib.applet.api.globals

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.JsInjector
import org.json.JSONObject

class GlobalVariablesApi(private val host: Host) : SyncApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("getGlobalVariables")
    }


    override fun invoke(event: String?, param: JSONObject?): String? {
        // Any other event yields null instead of a response.
        return when (event) {
            "getGlobalVariables" -> {
                buildGlobalVariables(event)
            }
            else -> null
        }
    }

    private fun buildGlobalVariables(event: String): String {
        var launchParams = JsInjector.buildLaunchOptions(host.finAppInfo.startParams, host.appConfig)

        return getSuccessRes(event)
            .put("_launchOption", launchParams)
            .put("dataType","String")
            .toString()
    }
}
