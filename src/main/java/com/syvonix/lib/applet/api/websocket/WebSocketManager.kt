/*
 * Keeps the WebSocketClient instances of one host and turns each socket's events into JSON
 * messages on the host's service JS bridge. Calls from the applet look a client up by socketId and
 * return null on success or an error string. closeReasons holds an override per socket: it
 * replaces the code and reason in onSocketClose and suppresses onSocketError. An override is
 * cleared once its close is reported, on socket removal, or in closeAll.
 */
package com.syvonix.lib.applet.api.websocket

import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class WebSocketManager(private val host: Host) : WebSocketClient.WebSocketListener {
    private val webSocketClients: MutableList<WebSocketClient> by lazy {
        arrayListOf<WebSocketClient>()
    }

    /**
     * Entries are read and removed from OkHttp callback threads and from the UI thread.
     */
    private var closeReasons = ConcurrentHashMap<String, ClosedBean>()

    private fun hasCloseReason(socketId: String): Boolean {
        return closeReasons.containsKey(socketId)
    }

    private fun getCloseReason(socketId: String): ClosedBean {
        // The 1000 and empty-reason fallback applies only if the entry vanished after
        // hasCloseReason was checked.
        return closeReasons[socketId] ?: ClosedBean(1000, "")
    }

    fun putCloseReason(socketId: String, closeReason: ClosedBean) {
        closeReasons.put(socketId, closeReason)
    }

    fun closeSocket(socketId: String, code: Int, reason: String): String? {
        val client = webSocketClients.find {
            it.socketId == socketId
        } ?: return "WebSocket with socketId $socketId does not exist"
        // The client leaves the list before closing, so even a failed close leaves no entry for
        // this socketId.
        webSocketClients.remove(client)
        return if (!client.close(code, reason)) {
            "failed to close"
        } else {
            null
        }
    }

    fun connectSocket(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {
        // A second connect with the same socketId closes the previous socket with 1000 and reuses
        // its client, whose connect then replaces the stored socket.
        val client = webSocketClients.find {
            it.socketId == socketId
        }.let {
            if (it == null) {
                WebSocketClient(host, socketId, this)
            } else {
                // The existing client is closed and then reused for the new connection
                webSocketClients.remove(it)
                it.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
                it
            }
        }

        val error = client.connect(url, header, protocols, timeout, pingInterval)
        // connect returns null here, so the client is always added back.
        if (error == null) {
            webSocketClients.add(client)
        }

        return error
    }

    fun sendText(socketId: String, text: String): String? {
        val client = webSocketClients.find {
            it.socketId == socketId
        } ?: return "WebSocket with socketId $socketId does not exist"
        return if (!client.send(text)) {
            "failed to send"
        } else {
            null
        }
    }

    fun sendBytes(socketId: String, bytes: ByteString): String? {
        val client = webSocketClients.find {
            it.socketId == socketId
        } ?: return "WebSocket with socketId $socketId does not exist"
        return if (!client.sendBytes(bytes)) {
            "failed to send"
        } else {
            null
        }
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        JSONObject().let {
            it.put("socketId", socketId)
            it.put("header", header)
            host.sendToServiceJSBridge("onSocketOpen", it.toString())
        }
    }

    override fun onClosed(socketId: String, code: Int, reason: String?) {
        JSONObject().let {
            it.put("socketId", socketId)
            // With ClosedBean(4000, "bye") stored, the applet sees 4000 and "bye" even if the
            // socket closed with 1000.
            if (hasCloseReason(socketId)) {
                val closeReason = getCloseReason(socketId)
                it.put("code", closeReason.code)
                it.put("reason", closeReason.reason)
            } else {
                it.put("code", code)
                it.put("reason", reason)
            }
            host.sendToServiceJSBridge("onSocketClose", it.toString())
            closeReasons.remove(socketId)
        }
    }

    override fun onError(socketId: String, code: Int, message: String?) {
        val json = JSONObject()
            .put("socketId", socketId)
            .put("errCode", code)
            .put("errMsg", message)

        // When an override is stored for this socket, no onSocketError is sent.
        if (!hasCloseReason(socketId)) {
            host.sendToServiceJSBridge("onSocketError", json.toString())
        }
    }

    override fun onSocketRemoved(socketId: String) {
        // Removal is posted to the UI thread, so it runs after this callback returns.
        host.activity.runOnUiThread { removeSocket(socketId) }
    }

    override fun onMessageText(socketId: String, text: String) {
        JSONObject().let {
            it.put("socketId", socketId)
            it.put("data", text)
            host.sendToServiceJSBridge("onSocketMessage", it.toString())
        }
    }

    override fun onMessageBytes(socketId: String, bytes: ByteString) {
        JSONObject().let {
            it.put("socketId", socketId)
            // Binary frames travel as Base64 text, and isBase64 marks them apart from text frames,
            // which carry no such key.
            it.put("data", bytes.base64())
            it.put("isBase64", true)
            host.sendToServiceJSBridge("onSocketMessage", it.toString())
        }
    }

    fun closeAll() {
        webSocketClients.forEach {
            // Each socket is closed with 1000 before the list and all overrides are cleared, so
            // close callbacks that arrive later find no override.
            it.close(1000, "applet destroy")
        }
        webSocketClients.clear()
        closeReasons.clear()
    }

    private fun removeSocket(socketId: String) {
        closeReasons.remove(socketId)
    }
}
