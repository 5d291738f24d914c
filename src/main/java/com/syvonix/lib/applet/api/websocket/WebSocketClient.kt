/*
 * Opens one OkHttp WebSocket per instance and forwards its events, tagged with socketId, to a
 * WebSocketListener. connect derives a per-call client from the lazily built base client, sends
 * the upgrade request and stores the resulting socket. send, sendBytes and close act on that
 * stored socket and return false until connect has run. When the socket fails, ErrorMapper turns
 * the exception into a code and message, and that code decides whether the listener hears onClosed
 * or onError before onSocketRemoved.
 */
package com.syvonix.lib.applet.api.websocket

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.HostInterceptor
import com.syvonix.lib.applet.utils.JsonUtils
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

internal class WebSocketClient(host: Host, val socketId: String, private val listener: WebSocketListener) {

    /**
     * Built on first use and shared by every connect call of this instance; connect only derives
     * per-call copies, so these 100-second timeouts stay in force when no timeout is given.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .connectTimeout(100, TimeUnit.SECONDS)
            .passThrough()
            .addInterceptor(HostInterceptor(host))

        if (host.finAppConfig.isIgnoreWebviewCertAuth) {
            builder.trustAllCertificates()
        }

        builder.build()
    }
    private var webSocket: WebSocket? = null

    fun connect(
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long,
        pingInterval: Long
    ): String? {

        // A non-positive timeout keeps the base values, while timeout=5000 sets all three to 5 s.
        // A pingInterval of 0 passes the check and OkHttp treats 0 as no pings; a negative value
        // keeps the base setting.
        val tempClient = okHttpClient.newBuilder().apply {
            if (timeout > 0) {
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
                writeTimeout(timeout, TimeUnit.MILLISECONDS)
                readTimeout(timeout, TimeUnit.MILLISECONDS)
            }
            if (pingInterval >= 0) {
                pingInterval(pingInterval, TimeUnit.MILLISECONDS)
            }
        }.build()

        val client = tempClient ?: okHttpClient
        val request = Request.Builder()
            .url(url)
            .apply {
                if (header != null) {
                    // headers() replaces every header set so far, so it must run before the
                    // protocol header is added below or that header would be lost.
                    headers(JsonUtils.jsonToMap(header).toHeaders())
                }

                if (protocols != null) {
                    // Blank entries are dropped before joining, so ["chat", " ", "json"] becomes
                    // "chat, json"; if nothing remains, no header is sent.
                    val result = protocols.filter {
                        it.isNotBlank()
                    }
                    if (result.isNotEmpty()) {
                        addHeader("Sec-WebSocket-Protocol", result.joinToString(", "))
                    }
                }
            }
            .build()

        // newWebSocket returns at once and connects in the background, so connection errors arrive
        // in onFailure, not as a return value.
        webSocket = client.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.d("WebSocketClient", "onMessage text=$text")
                listener.onMessageText(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.d("WebSocketClient", "onMessage bytes=$bytes")
                listener.onMessageBytes(socketId, bytes)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                listener.onClosed(socketId, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.d("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
                // Only the 1004 entries (connect, timeout and TLS failures) reach onError; the
                // 1006 entries are reported as a close. In either case onSocketRemoved follows.
                val error = ErrorMapper.mapError(t)
                if (error.errCode != 1004) {
                    listener.onClosed(socketId, error.errCode, error.errMsg)
                } else {
                    listener.onError(socketId, error.errCode, error.errMsg)
                }
                listener.onSocketRemoved(socketId)
                FLog.d("WebSocketClient", "onFailure error= $error")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d("WebSocketClient", "onClosing code=$code, reason=$reason")
                // Answering the peer's close with 1000 completes the closing handshake, after
                // which OkHttp delivers onClosed.
                webSocket.close(1000, null)
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.d("WebSocketClient", "onOpen response=$response")
                // JSONObject.put overwrites, so a header repeated in the response reports only its
                // last value.
                val responseHeader = JSONObject().apply {
                    response.headers.let {
                        for (i in 0 until it.size) {
                            put(it.name(i), it.value(i))
                        }
                    }
                }
                listener.onOpen(socketId, responseHeader)
            }

        })

        // Returns null in every case; failures come through the listener instead.
        return null
    }

    /**
     * False before connect, or when OkHttp refuses the message because the socket is closing,
     * closed or its outgoing buffer is full.
     */
    fun send(text: String): Boolean {
        return webSocket?.send(text) ?: false
    }

    fun close(code: Int, reason: String): Boolean {
        return webSocket?.close(code, reason) ?: false
    }

    fun sendBytes(bytes: ByteString): Boolean {
        return webSocket?.send(bytes) ?: false
    }

    interface WebSocketListener {
        fun onOpen(socketId: String, header: JSONObject)
        fun onClosed(socketId: String, code: Int, reason: String?)
        fun onError(socketId: String, code: Int, message: String?)
        fun onMessageText(socketId: String, text: String)
        fun onMessageBytes(socketId: String, bytes: ByteString)
        fun onSocketRemoved(socketId: String)
    }

    companion object ErrorMapper {

        private val invalidIpError = WebSocketErr(
            1004,
            "open fail:_code:22_msg:Invalid argument",
            "连接异常-IP格式错误"
        )

        private val noRouteError = WebSocketErr(
            1004,
            "open fail: _code:113,_msg:No route to host",
            "连接异常-IP格式正确，但是IP无效"
        )

        private val timeoutError = WebSocketErr(
            1004,
            "open fail:_code:23,_msg:The total timed out",
            "连接异常-超时(IP对,端口错)"
        )

        private val sslError = WebSocketErr(
            1004,
            "open fail: _code:8,_msg:TLS handshake failed",
            "连接异常-SSL证书错误，wss格式不支持"
        )

        private val serverClosedError = WebSocketErr(
            1006,
            "",
            "连接异常-服务器断连"
        )

        private val abnormalClosureError = WebSocketErr(
            1006,
            "abnormal closure",
            "连接异常"
        )

        /**
         * Maps a connection failure to the error reported to the applet.
         */
        @Suppress("ComplexMethod")
        fun mapError(e: Throwable): WebSocketErr {
            // Checks run in order and the first match wins. A ConnectException whose cause
            // mentions "No route to host" gives noRouteError, and any other ConnectException gives
            // invalidIpError. A SocketException saying "Connection reset by peer" gives
            // serverClosedError, and anything unmatched gives abnormalClosureError.
            return if (e is ConnectException) {
                if (e.cause?.message?.contains("No route to host") == true
                ) {
                    noRouteError
                } else {
                    invalidIpError
                }
            } else if (e is SocketTimeoutException) {
                timeoutError
            } else if (e is SSLException) {
                sslError
            } else if (e is SocketException && e.message?.contains("Connection reset") == true) {// 服务器断连
                serverClosedError
            } else {
                abnormalClosureError
            }
        }

        /**
         * errCode and errMsg reach the listener; desc is not passed on.
         */
        data class WebSocketErr(val errCode: Int, val errMsg: String?, val desc: String?)
    }

}
