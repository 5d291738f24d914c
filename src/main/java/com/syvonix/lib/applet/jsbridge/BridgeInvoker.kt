package com.syvonix.lib.applet.jsbridge

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * Runs a script's bridge command on [bridge]: "invokeHandler" calls an API whose answer goes to the
 * script's callback later, "invokeHandlerSync" calls one and returns its answer. The command's
 * parameters are {"event": name, "paramsString": its parameters, "callbackId": the callback}.
 */
class BridgeInvoker(private val host: Host, private val bridge: IJSBridge) {

    fun invokeHandler(command: String, params: String?, id: Int): String? {
        val json = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        val event = json.optString("event")
        val paramsString = json.optString("paramsString", "{}")
        return when (command) {
            "invokeHandler" -> {
                bridge.publish(event, paramsString, json.optString("callbackId", id.toString()))
                null
            }
            "invokeHandlerSync" -> bridge.invokeSync(event, paramsString)
            else -> {
                FLog.w(TAG, "${host.appId}: no bridge command $command (${bridge.bridgeTag})")
                null
            }
        }
    }

    companion object {
        private const val TAG = "BridgeInvoker"
    }
}
