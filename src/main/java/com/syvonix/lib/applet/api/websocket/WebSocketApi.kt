/*
 * Handles creating WebSocket tasks and sending on or closing them, all through one
 * WebSocketManager keyed by socketTaskId. Each manager call returns an error text or null, and
 * invoke turns that into a single fail or success answer at the end. createSocketTask answers as
 * soon as connectSocket returns.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/**
 * The applet's WebSocket tasks: createSocketTask connects (its events go to the service:
 * onSocketOpen, onSocketMessage, onSocketError, onSocketClose), operateSocketTask sends text or
 * base64 bytes ("send") or closes ("close").
 */
class WebSocketApi(host: Host) : BaseApi(host.activity) {

    private val manager = WebSocketManager(host)

    override fun apis(): Array<String> = arrayOf("createSocketTask", "operateSocketTask")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketTaskId")
        // Every operation needs socketTaskId, createSocketTask included, which takes its id from
        // the caller.
        if (socketId.isEmpty()) return callback.onFail(apiFail(event, "socketTaskId is empty"))
        val error = when (event) {
            "createSocketTask" -> {
                val url = param.optString("url")
                // Absent values give timeout 0 and pingInterval -1; protocols become a list of
                // strings.
                if (url.isEmpty()) "url is empty"
                else manager.connectSocket(
                    socketId, url, param.optJSONObject("header"),
                    param.optJSONArray("protocols")?.let { a -> List(a.length()) { a.optString(it) } },
                    param.optLong("timeout"), param.optLong("pingInterval", -1)
                )
            }
            "operateSocketTask" -> when (param.optString("operationType")) {
                "send" -> if (param.optBoolean("isBuffer")) {
                    // With isBuffer, data must be Base64. decodeBase64 returns null for text it
                    // cannot decode, which answers fail without calling the manager.
                    param.optString("data").decodeBase64().let { if (it == null) "data is not base64" else manager.sendBytes(socketId, it) }
                } else {
                    manager.sendText(socketId, param.optString("data"))
                }
                "close" -> {
                    // A close without a code uses 1000, the normal-closure status.
                    val code = param.optInt("code", 1000)
                    val reason = param.optString("reason")
                    // The code and reason are stored under the socket id before closeSocket runs.
                    manager.putCloseReason(socketId, ClosedBean(code, reason))
                    manager.closeSocket(socketId, code, reason)
                }
                else -> "operationType ${param.optString("operationType")} is not supported"
            }
            else -> "not supported"
        }
        // null means success; any text becomes the fail message, e.g. "url is empty".
        if (error == null) callback.onSuccess(null) else callback.onFail(apiFail(event, error))
    }
}
