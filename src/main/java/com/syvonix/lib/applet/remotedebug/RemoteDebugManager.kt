/*
 * Links a remote debugging server, reached over WebSocket, with inspector sockets inside this app:
 * one network inspector socket and WebView DevTools page sockets for the DOM and runtime targets.
 * connect starts one server connection per URL. The first one to open sends a join message for the
 * channel and becomes serverSocket. Server frames are routed by their "target" field to the
 * matching socket, or queued for that target until the socket opens. Replies are wrapped with
 * their target and sent back. Any connection loss tears everything down through close and shows a
 * dialog whose confirm button exits the applet.
 */
package com.syvonix.lib.applet.remotedebug

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Process
import android.os.RemoteException
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.DebuggerInitializer
import com.syvonix.lib.applet.debugger.inspector.protocol.message.CdpMessage
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remote.model.RemoteMessage
import com.syvonix.lib.applet.debugger.remote.model.RemoteMessageData
import com.syvonix.lib.applet.debugger.remote.protocol.ChannelMessages
import com.syvonix.lib.applet.debugger.runtime.RuntimeDebugChannel
import com.syvonix.lib.applet.debugger.runtime.RuntimeDebugCommand
import com.syvonix.lib.applet.debugger.socket.InspectorServer
import com.syvonix.lib.applet.debugger.socket.SocketNames
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.webview.WebView
import com.syvonix.lib.applet.widget.CommonDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.EOFException
import java.io.IOException
import java.net.Proxy
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The activity is held in this singleton until close sets it to null, so every successful connect
 * needs a matching close.
 */
@SuppressLint("StaticFieldLeak")
object RemoteDebugManager {

    private var activity: Activity? = null
    private var host: Host? = null

    /**
     * Set in connect only after the argument checks pass. dispatchMessage and onServerSocketOpen
     * read it, so they throw UninitializedPropertyAccessException if they run before the first
     * successful connect.
     */
    private lateinit var channelId: String

    private val enabled: Boolean
        get() = _enabled

    /**
     * Set to true in connect after validation and to false as the last step of close. The
     * read-only enabled view guards the public entry points and connectToSocket, so callbacks that
     * arrive after close do nothing.
     */
    @Volatile
    private var _enabled = false

    /**
     * Becomes true only when the inspector server reports that it started, and nothing here resets
     * it. Later connects therefore open the network socket directly instead of waiting for
     * InspectorStartedAction.
     */
    private var networkEnabled = false

    /**
     * When true, runtime-target frames go to handler instead of runtimeSocket. connect resets it
     * to false, so attachHandler only takes effect when it is called after connect.
     */
    private var handlerAttached = false

    private var handler: Handler? = null
    private var socketClient: LocalSocketFactory? = null
    private var serverSocket: WebSocket? = null
    private var networkSocket: WebSocket? = null
    private var runtimeSocket: WebSocket? = null
    private var domSocket: WebSocket? = null
    /**
     * Holds the candidate server connections, one per URL given to connect. The list is cleared
     * when one of them opens and on close. ServerFailureAction2 removes failed entries and uses an
     * empty list to detect that every candidate failed before any joined.
     */
    private val serverSockets = ArrayList<WebSocket>()

    /**
     * These flags are set to true in the listeners' onOpen and to false in the close helpers.
     * dispatchMessage checks them without a lock to choose between sending now and queueing.
     */
    @Volatile
    private var networkConnected = false

    @Volatile
    private var runtimeConnected = false
    /**
     * There is one queue per target, and each queue is guarded by its own lock.
     * CopyOnWriteArrayList lets the flush loop iterate over a snapshot of the list.
     */
    private val pendingNetworkMessages by lazy { CopyOnWriteArrayList<String>() }
    private val pendingRuntimeMessages by lazy { CopyOnWriteArrayList<String>() }

    private val networkLock = Any()
    private val runtimeLock = Any()

    /**
     * Also serves as the DOM connected flag: it is non-null only after the DOM socket opens. It
     * holds the value passed to connectDomPage, which is matched against page titles, not the
     * DevTools id.
     */
    @Volatile
    private var domPageId: String? = null
    private val pendingDomMessages by lazy { CopyOnWriteArrayList<String>() }
    private val domLock = Any()

    private val webViewInitialized
        get() = _webViewInitialized

    /**
     * Stays true for the rest of the process, so WebView debugging and the inspector are set up
     * only on the first connect.
     */
    private var _webViewInitialized = false

    private val objectMapper by lazy { ObjectMapper() }

    /**
     * Used only for the remote server sockets. The 20 s ping keeps idle connections alive, and a
     * missing pong makes OkHttp report a failure. The inspector sockets build their own clients
     * that route through socketClient.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .pingInterval(20L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Sends a DOM.documentUpdated event, with no id or params, to the server under the dom target.
     * It is called right after a DOM page socket opens. serverSocket?.send yields null when no
     * server has joined, and that null is only logged.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        objectMapper.convertValue(
            RemoteMessage(
                RemoteMessageData(
                    TARGET_DOM,
                    CdpMessage(null, "DOM.documentUpdated", null)
                )
            ),
            JSONObject::class.java
        ).toString().let { message ->
            FLog.i(TAG, "sent to server:$message \n${serverSocket?.send(message)}")
        }
    }

    /**
     * Routes one server frame. Type 0 has the form
     * {"type":0,"data":{"target":"dom","data":{"id":1,"method":"DOM.getDocument"}}}: the inner
     * object {"id":1,"method":"DOM.getDocument"} goes to domSocket, or is queued while domPageId
     * is null. Type 2 carries close events. The JSONObject constructor throws JSONException for
     * text that is not a JSON object, and nothing here catches it.
     */
    private fun dispatchMessage(message: String) {
        val json = JSONObject(message)
        // The -1 default makes a frame with no type match neither branch, so it is ignored.
        val type = json.optInt("type", -1)
        when (type) {
            TYPE_TEXT_MESSAGE -> {
                val data = json.optJSONObject("data") ?: return
                val dataJson = data.optJSONObject("data") ?: return
                val jsonString = dataJson.toString()
                when (data.optString("target")) {
                    TARGET_NETWORK -> {
                        // Queued messages are flushed under the lock before the new one is sent,
                        // so the socket receives them in arrival order.
                        if (networkConnected) {
                            synchronized(networkLock) {
                                if (pendingNetworkMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketType.NETWORK)
                                }
                                FLog.i(TAG, "write to networkSocket:$jsonString \n${networkSocket?.send(jsonString)}")
                            }
                        } else {
                            addPendingMessage(SocketType.NETWORK, jsonString)
                        }
                    }
                    TARGET_DOM -> {
                        val method = dataJson.optString("method")
                        // For the dom target, commands whose method starts with "Network." are
                        // dropped. Network commands reach the inspector only through the network
                        // target.
                        if (!method.startsWith("Network.")) {
                            if (domPageId != null) {
                                synchronized(domLock) {
                                    if (pendingDomMessages.isNotEmpty()) {
                                        flushPendingMessages(SocketType.DOM)
                                    }
                                    FLog.i(TAG, "write to domSocket:$jsonString \n${domSocket?.send(jsonString)}")
                                }
                            } else {
                                addPendingMessage(SocketType.DOM, jsonString)
                            }
                        }
                    }
                    TARGET_RUNTIME -> {
                        // With a handler attached, every runtime frame goes to it as what=1. A
                        // second what=4 message is sent when the method equals
                        // RuntimeDebugCommand.getMethod(). The return skips the socket path even
                        // when handler is null.
                        if (handlerAttached) {
                            val handler = handler
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(1, jsonString))
                                val enable = data.optJSONObject("data")?.optString("method") == RuntimeDebugCommand.getMethod()
                                if (enable) {
                                    handler.sendMessage(handler.obtainMessage(4, jsonString))
                                }
                            }
                            return
                        }
                        // Network 相关协议不转发给 Runtime 端
                        val method = dataJson.optString("method")
                        if (!method.startsWith("Network.")) {
                            if (runtimeConnected) {
                                synchronized(runtimeLock) {
                                    if (pendingRuntimeMessages.isNotEmpty()) {
                                        flushPendingMessages(SocketType.RUNTIME)
                                    }
                                    FLog.i(TAG, "write to runtimeSocket:$jsonString \n${runtimeSocket?.send(jsonString)}")
                                }
                            } else {
                                addPendingMessage(SocketType.RUNTIME, jsonString)
                            }
                        }
                    }
                }
            }
            TYPE_CLOSE_MESSAGE -> {
                val data = json.optJSONObject("data") ?: return
                // Only a peerSocketClosed event for this session's channelId reaches
                // PeerSocketClosedAction, which does nothing. Close events for other channels are
                // ignored.
                if (data.optString("event") == "peerSocketClosed") {
                    val dataJson = data.optJSONObject("data") ?: return
                    val channelId = dataJson.optString("channelId")
                    if (channelId == this.channelId) {
                        MainHandler.runOnUiThread(PeerSocketClosedAction)
                    }
                }
            }
        }
    }

    private object PeerSocketClosedAction : () -> Unit {
        override fun invoke() {
            // 对端断开时不做处理
        }
    }

    /**
     * Call this after connect, because connect clears handlerAttached. A handler set before those
     * steps also receives what=3 when a server socket joins and what=5 from close.
     */
    fun attachHandler(handler: Handler) {
        this.handlerAttached = true
        this.handler = handler
    }

    /**
     * activity and host are stored before validation so the illegal-argument dialog can still be
     * shown. On success, this resets the queues and handler routing, creates a new
     * LocalSocketFactory, and opens every server URL at once. onServerSocketOpen keeps the first
     * one to open. The network socket opens here only if the inspector has already started.
     */
    fun connect(activity: Activity, host: Host, channelId: String?, serverUrls: List<String>?) {
        this.activity = activity
        this.host = host

        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            // The dialog path calls close. That returns at once when no session is enabled, but
            // tears down an earlier session that is still running.
            showIllegalArgument()
            return
        }
        if (serverUrls == null || serverUrls.isEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            showIllegalArgument()
            return
        }

        // enabled must be true before the loop below, because connectToServerSocket returns early
        // while it is false.
        this._enabled = true
        this.pendingNetworkMessages.clear()
        this.pendingRuntimeMessages.clear()
        this.pendingDomMessages.clear()
        this.handlerAttached = false
        this.channelId = channelId
        this.socketClient = LocalSocketFactory()
        // This runs only on the first connect. The inspector start is reported later through
        // InspectorStartedListener, which opens the network socket.
        if (!webViewInitialized) {
            WebView.enableDebug(true)
            DebuggerInitializer.initialize(activity.applicationContext, InspectorStartedListener)
            this._webViewInitialized = true
        }

        if (networkEnabled && networkSocket == null) {
            connectToNetworkSocket()
        }

        for (url in serverUrls) {
            connectToServerSocket(url)
        }
    }

    /**
     * Does nothing unless enabled. The order is: dismiss the dialog, drop the references, close
     * all sockets with CLOSE_CODE, send what=5 to the handler, detach the runtime channel and
     * clear the queues. enabled is cleared last.
     */
    fun close() {
        if (!enabled) {
            return
        }

        currentDialog?.dismiss()
        currentDialog = null

        activity = null
        host = null
        socketClient = null

        // Because these closes use CLOSE_CODE, ServerSocketListener ignores them and shows no
        // disconnect dialog for them.
        for (socket in serverSockets) {
            FLog.i(TAG, "close connecting serverSocket:${socket.request().url}")
            socket.close(CLOSE_CODE, "close connecting serverSocket")
        }
        serverSockets.clear()

        closeServerSocket()
        closeNetworkSocket()
        closeDomSocket()
        closeRuntimeSocket()

        // handlerAttached is not cleared here; it stays true until the next connect resets it.
        handler?.sendMessage(handler!!.obtainMessage(5))
        handler = null

        RuntimeDebugChannel.detach()

        domPageId = null

        synchronized(networkLock) {
            pendingNetworkMessages.clear()
        }

        synchronized(runtimeLock) {
            pendingRuntimeMessages.clear()
        }

        synchronized(domLock) {
            pendingDomMessages.clear()
        }

        _enabled = false
    }

    private fun closeServerSocket() {
        serverSocket?.close(CLOSE_CODE, "close")
        serverSocket = null
    }

    /**
     * The flag is cleared first, so from here on dispatchMessage queues network frames instead of
     * sending them to the closing socket.
     */
    private fun closeNetworkSocket() {
        networkConnected = false
        networkSocket?.close(CLOSE_CODE, "close")
        networkSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeConnected = false
        runtimeSocket?.close(CLOSE_CODE, "close")
        runtimeSocket = null
    }

    /**
     * Clearing domPageId makes DOM frames queue until the new page socket opens, and lets
     * connectDomPage reconnect to the same page.
     */
    private fun closeDomSocket() {
        domPageId = null
        domSocket?.close(CLOSE_CODE, "close")
        domSocket = null
    }

    /**
     * Opens the network inspector socket at the path that SocketNames builds from "_ide_remote".
     * socketClient serves as both the socket factory and the DNS, and the proxy is disabled, so
     * the URL from createUrl is reached through socketClient. Nothing happens when socketClient is
     * null, which is the case after close.
     */
    private fun connectToNetworkSocket() {
        closeNetworkSocket()
        val path = SocketNames.getSocketName("_ide_remote")
        val client = socketClient
        if (client != null) {
            val url = client.createUrl(path, "inspector", null, null)
            FLog.i(TAG, "connectToNetworkSocket")
            val okHttpClient =
                OkHttpClient.Builder()
                    .socketFactory(client)
                    .dns(client)
                    .proxy(Proxy.NO_PROXY)
                    .build()
            networkSocket =
                okHttpClient.newWebSocket(Request.Builder().url(url).build(), NetworkSocketListener())
        }
    }

    /**
     * An unparsable URL makes Request.Builder.url throw. That case posts the connect-failure
     * dialog, which calls close and ends the whole session. A valid URL only adds a candidate;
     * serverSocket is assigned later in onServerSocketOpen.
     */
    private fun connectToServerSocket(url: String) {
        if (!enabled) {
            return
        }

        // This only closes a server socket that has already joined. On a fresh connect there is
        // none.
        closeServerSocket()
        FLog.i(TAG, "connectToServerSocket url:$url")
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.e(TAG, "connectToServerSocket error:$e")
            MainHandler.handler.post(ConnectErrorAction)
            return
        }
        serverSockets.add(okHttpClient.newWebSocket(request, ServerSocketListener(url)))
    }

    /**
     * pageId is matched against the "title" field of the DevTools page list. The early return
     * applies only after that page's socket has opened, because domPageId is set in onOpen. A
     * repeat call made while the socket is still connecting starts a second fetch.
     */
    fun connectDomPage(pageId: String) {
        if (!enabled) {
            return
        }

        if (pageId == domPageId) {
            return
        }

        closeDomSocket()
        fetchDebugPageList(DomPageCallback(pageId))
    }

    /**
     * Unlike connectDomPage, there is no same-page check, so each call drops and reopens the
     * runtime socket.
     */
    fun connectRuntimePage(pageId: String) {
        if (!enabled) {
            return
        }

        closeRuntimeSocket()
        fetchDebugPageList(RuntimePageCallback(pageId))
    }

    /**
     * Sends a GET to the "json" endpoint of the DevTools socket named after this process id. The
     * response body text is passed to the callback on OkHttp's thread. Nothing happens when
     * socketClient is null.
     */
    private fun fetchDebugPageList(callback: FinSimpleCallback<String>) {
        val pid = "webview_devtools_remote_${Process.myPid()}"
        val client = socketClient
        if (client != null) {
            val url = client.createUrl(pid, "json", null, null)
            val okHttpClient =
                OkHttpClient.Builder()
                    .socketFactory(client)
                    .dns(client)
                    .proxy(Proxy.NO_PROXY)
                    .build()
            val request = Request.Builder().url(url).header("Host", "").build()
            val call = okHttpClient.newCall(request)
            call.enqueue(PageListResponseCallback(callback))
        }
    }

    /**
     * A missing or empty body is reported through onError with code 0. DomPageCallback and
     * RuntimePageCallback override only onSuccess.
     */
    private class PageListResponseCallback(val callback: FinSimpleCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            FLog.e(TAG, "getDebugPageList onFailure error:$e")
            callback.onError(0, e.toString())
        }
        override fun onResponse(call: Call, response: Response) {
            val content = response.body?.string()
            if (content.isNullOrEmpty()) {
                callback.onError(0, "json is null or empty")
            } else {
                callback.onSuccess(content.toString())
            }
        }
    }

    /**
     * Picks the first page entry whose title equals the requested value and connects to it on the
     * UI thread. Example: [{"title":"a","id":"7"}] with title "a" opens devtools/page/7. With no
     * match, nothing happens. A body that is not a JSON array makes JSONArray throw.
     */
    private class DomPageCallback(val title: String) : FinSimpleCallback<String>() {
        override fun onSuccess(result: String) {
            val json = JSONArray(result)
            for (i in 0 until json.length()) {
                val obj = json.optJSONObject(i)
                if (obj != null && obj.optString("title") == title) {
                    MainHandler.runOnUiThread(DomPageAction(this, obj))
                    break
                }
            }
        }
        /**
         * outer.title is passed along so that DevToolsSocketListener records the requested value
         * as domPageId.
         */
        private class DomPageAction(val outer: DomPageCallback, val jsonObject: JSONObject) : () -> Unit {
            override fun invoke() {
                val pageId = jsonObject.optString("id")
                connectToSocket(TARGET_DOM, outer.title, pageId)
            }
        }
    }

    /**
     * Does the same as DomPageCallback, but opens the runtime socket.
     */
    private class RuntimePageCallback(val title: String) : FinSimpleCallback<String>() {
        override fun onSuccess(result: String) {
            val json = JSONArray(result)
            for (i in 0 until json.length()) {
                val obj = json.optJSONObject(i)
                if (obj != null && obj.optString("title") == title) {
                    MainHandler.runOnUiThread(RuntimePageAction(this, obj))
                    break
                }
            }
        }
        private class RuntimePageAction(val outer: RuntimePageCallback, val jsonObject: JSONObject) : () -> Unit {
            override fun invoke() {
                val pageId = jsonObject.optString("id")
                connectToSocket(TARGET_RUNTIME, outer.title, pageId)
            }
        }
    }

    /**
     * Opens devtools/page/<pageId> through socketClient, and tag is used only in log lines. The
     * previous socket of the same type is not closed here; callers close it before fetching the
     * page list. enabled is checked again because this runs after an asynchronous fetch that close
     * may have overtaken.
     */
    private fun connectToSocket(type: String, title: String, pageId: String) {
        if (!enabled) {
            return
        }

        val tag = when (type) {
            TARGET_RUNTIME -> "runtimeSocket"
            else -> "domSocket"
        }
        val pid = "webview_devtools_remote_${Process.myPid()}"
        val client = socketClient
        if (client != null) {
            val url = client.createUrl(pid, "devtools", "page", pageId)
            FLog.i(TAG, "connectToSocket($type) pageId=$pageId")
            val okHttpClient =
                OkHttpClient.Builder()
                    .socketFactory(client)
                    .dns(client)
                    .proxy(Proxy.NO_PROXY)
                    .build()
            val webSocket = okHttpClient.newWebSocket(Request.Builder().url(url).build(), DevToolsSocketListener(tag, type, title))
            when (type) {
                TARGET_RUNTIME -> {
                    runtimeSocket = webSocket
                }
                else -> {
                    domSocket = webSocket
                }
            }
        }
    }

    /**
     * Selects which queue and lock to use. DOM is handled in the else branches.
     */
    private enum class SocketType {
        NETWORK,
        RUNTIME,
        DOM
    }

    /**
     * Appends under the target's lock. An add that races a flush waits for it and lands after the
     * clear, so the flush does not wipe it.
     */
    private fun addPendingMessage(type: SocketType, message: String) {
        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    FLog.i(TAG, "pending network message:$message")
                    pendingNetworkMessages.add(message)
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    FLog.i(TAG, "pending runtime message:$message")
                    pendingRuntimeMessages.add(message)
                }
            }
            else -> {
                synchronized(domLock) {
                    FLog.i(TAG, "pending dom message:$message")
                    pendingDomMessages.add(message)
                }
            }
        }
    }

    /**
     * Sends the queued messages in arrival order, then clears the queue whatever the send results
     * were. JVM monitors are reentrant, so dispatchMessage can call this while it already holds
     * the same lock.
     */
    private fun flushPendingMessages(type: SocketType) {
        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    for (message in pendingNetworkMessages) {
                        FLog.i(TAG, "write pending to networkSocket:$message \n${networkSocket?.send(message)}")
                    }
                    pendingNetworkMessages.clear()
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    for (message in pendingRuntimeMessages) {
                        FLog.i(TAG, "write pending to runtimeSocket:$message \n${runtimeSocket?.send(message)}")
                    }
                    pendingRuntimeMessages.clear()
                }
            }
            else -> {
                synchronized(domLock) {
                    for (message in pendingDomMessages) {
                        FLog.i(TAG, "write pending to domSocket:$message \n${domSocket?.send(message)}")
                    }
                    pendingDomMessages.clear()
                }
            }
        }
    }

    // region Listener

    private object InspectorStartedListener : InspectorServer.Listener {
        /**
         * onStarted may be called off the main thread. The work is moved to the UI thread, where
         * connect also runs.
         */
        override fun onStarted() {
            MainHandler.runOnUiThread(InspectorStartedAction)
        }
    }

    /**
     * Records that the inspector is ready for this and any later connect. The network socket opens
     * now only if a session is active.
     */
    private object InspectorStartedAction : () -> Unit {
        override fun invoke() {
            networkEnabled = true
            if (enabled) {
                connectToNetworkSocket()
            }
        }
    }

    /**
     * Posted when a server URL cannot be parsed into a request.
     */
    private object ConnectErrorAction : Runnable {
        override fun run() {
            showConnectFailure()
        }
    }

    /**
     * One listener is created per candidate URL. Close codes equal to CLOSE_CODE come from this
     * class's own close calls and are ignored. Any other close code, or a failure, is handled on
     * the UI thread.
     */
    private class ServerSocketListener(val url: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "serverSocket:$url onOpen")
            // onServerSocketOpen runs on the UI thread and decides whether this candidate becomes
            // the joined socket.
            MainHandler.runOnUiThread(ServerOpenAction(webSocket))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket:$url onClosing code:$code, reason:$reason")
            if (code == CLOSE_CODE) {
                return
            }
            MainHandler.runOnUiThread(ServerFailureAction)
        }

        override fun onMessage(webSocket: WebSocket, message: String) {
            FLog.i(TAG, "serverSocket onMessage:$message")
            // This runs on OkHttp's reader thread, which is why the queues use per-target locks
            // and the connected flags are volatile.
            dispatchMessage(message)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket:$url onClosed code:$code, reason:$reason")
            if (code == CLOSE_CODE) {
                return
            }
            MainHandler.runOnUiThread(ServerFailureAction)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")
            MainHandler.runOnUiThread(ServerFailureAction2(webSocket))
        }

        private class ServerOpenAction(val webSocket: WebSocket) : () -> Unit {
            override fun invoke() {
                onServerSocketOpen(webSocket)
            }
        }

        /**
         * Closes whichever server socket is current and shows the disconnected dialog. That dialog
         * calls close, which ends the session.
         */
        private object ServerFailureAction : () -> Unit {
            override fun invoke() {
                closeServerSocket()
                showDisconnected()
            }
        }

        /**
         * Before any candidate has joined, failures are removed from serverSockets, and only the
         * last one shows connect-failure. Example: with URLs A and B, A fails and the list becomes
         * [B] with no dialog; then B fails, the list is empty and the dialog appears. After a
         * join, only a failure of the joined socket shows disconnected.
         */
        private class ServerFailureAction2(val webSocket: WebSocket) : () -> Unit {
            override fun invoke() {
                if (serverSocket == null) {
                    serverSockets.remove(webSocket)
                    if (serverSockets.isEmpty()) {
                        showConnectFailure()
                    }
                } else {
                    if (webSocket == serverSocket) {
                        closeServerSocket()
                        showDisconnected()
                    }
                }
            }
        }
    }

    /**
     * The pageId parameter receives the title from connectToSocket. Text from the page is wrapped
     * with type as the target and forwarded to the server. Close and failure are only logged, and
     * the connected state stays set until the matching close helper runs.
     */
    private class DevToolsSocketListener(val tag: String, val type: String, val pageId: String): WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "$tag onOpen")
            when (type) {
                TARGET_RUNTIME -> {
                    runtimeConnected = true
                    flushPendingMessages(SocketType.RUNTIME)
                }
                else -> {
                    // Setting domPageId switches dispatchMessage to the direct path, which also
                    // flushes under domLock first, so no queued frame is skipped.
                    domPageId = pageId
                    flushPendingMessages(SocketType.DOM)
                    notifyDomDocumentUpdated()
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, message: String) {
            FLog.i(TAG, "$tag onMessage:${message}")
            val data = JSONObject(message)
            val method = data.optString("method")
            // Network.* events from page sockets are dropped. Network traffic reaches the server
            // only from networkSocket.
            if (!method.startsWith("Network.")) {
                objectMapper.convertValue(RemoteMessage(RemoteMessageData(type, data)), JSONObject::class.java)
                    .toString().let { msg ->
                        FLog.i(TAG, "sent to server:$msg \n${serverSocket?.send(msg)}")
                    }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "$tag onMessage bytes:$bytes")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$tag onClosed code:$code, reason:$reason")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$tag onClosing code:$code, reason:$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // An EOFException is logged at info level instead of as an error.
            if (t is EOFException) {
                FLog.i(TAG, "$tag onFailure(EOF close)")
            } else {
                FLog.e(TAG, "$tag onFailure error:$t, response:$response")
            }
        }
    }

    /**
     * Forwards every text message under the network target with no method filtering, unlike
     * DevToolsSocketListener.
     */
    private class NetworkSocketListener: WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "networkSocket onOpen")
            networkConnected = true
            flushPendingMessages(SocketType.NETWORK)
        }

        override fun onMessage(webSocket: WebSocket, message: String) {
            FLog.i(TAG, "networkSocket onMessage:$message")
            objectMapper.convertValue(RemoteMessage(RemoteMessageData(
                TARGET_NETWORK, JSONObject(message)
            )), JSONObject::class.java).toString().let {  msg ->
                FLog.i(TAG, "sent to server:$msg \n${serverSocket?.send(msg)}")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
        }
    }

    // endregion

    // region Dialog

    private var currentDialog: Dialog? = null

    private fun showConnectFailure() {
        showDisconnectDialog(R.string.fin_applet_remote_debug_connect_failure)
    }

    private fun showDisconnected() {
        showDisconnectDialog(R.string.fin_applet_remote_debug_disconnected)
    }

    private fun showIllegalArgument() {
        showDisconnectDialog(R.string.fin_applet_remote_debug_illegal_argument)
    }

    /**
     * Needs both activity and host. Because close sets them to null, act and h are captured before
     * close runs, and after close no dialog can be shown. Returns early if a dialog is already
     * showing. The dialog cannot be dismissed by back or outside touch; cancel only dismisses it,
     * while confirm exits the applet.
     */
    private fun showDisconnectDialog(titleId: Int) {
        val act = activity ?: return
        val h = host ?: return
        currentDialog?.let { dialog ->
            if (dialog.isShowing) {
                return
            }
        }

        close()

        val content = act.getString(R.string.fin_applet_remote_debug_confirm_exit)
        // The confirm-exit text has its applet name placeholder replaced with the configured
        // appletText.
        val message = StringUtils.replaceAppletName(content, FinAppEnv.finAppConfig.appletText)
        val dialog = CommonDialog(act)
        currentDialog = dialog
        dialog.setMaxLines(Int.MAX_VALUE)
        dialog.setTitle(titleId)
        dialog.setMessage(message)
        dialog.setPositiveButton(R.string.fin_applet_confirm, ConfirmDialogListener(h))
        dialog.setNegativeButton(R.string.fin_applet_cancel, null as View.OnClickListener?)
        // Clearing currentDialog on dismiss lets the next failure show a new dialog.
        dialog.setOnDismissListener(DialogDismissListener)
        dialog.setCancelable(false)
        dialog.show()
    }

    private object DialogDismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            currentDialog = null
        }
    }

    /**
     * On confirm, the applet is closed after 250 ms. 1000 ms later, finishRunningApplet for
     * host.appId is requested through the AIDL server API, and a RemoteException there is caught
     * and printed.
     */
    private class ConfirmDialogListener(private val host: Host) : CommonDialog.OnConfirmListener {

        override fun onConfirm(input: String, multi: Boolean) {
            MainHandler.handler.postDelayed({
                host.closeApplet()
                MainHandler.handler.postDelayed({
                    host.invokeAidlServerApi("finishRunningApplet") {
                        try {
                            finishRunningApplet(host.appId)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }, 1000L)
            }, 250L)
        }
    }

    // endregion

    // region ServerSocket

    private fun onServerSocketOpen(socket: WebSocket) {
        // Only the first candidate to open goes past this check. The other candidates are closed
        // with CLOSE_CODE, so their listeners stay silent.
        if (serverSocket != null) {
            return
        }

        for (s in serverSockets) {
            if (s != socket) {
                FLog.i(TAG, "close connecting serverSocket:${s.request().url}")
                s.close(CLOSE_CODE, "close connecting serverSocket")
            }
        }
        // After the clear, ServerFailureAction2 takes its joined-socket branch once serverSocket
        // is set below.
        serverSockets.clear()

        val message = ChannelMessages.createJoinMessage(channelId)
        val sent = socket.send(message)
        FLog.i(TAG, "serverSocket send:$message \n$sent")
        // OkHttp's send returns false when the socket is closing or closed, or its outgoing buffer
        // is full. In that case the join is treated as a connection failure.
        if (sent) {
            this.serverSocket = socket
            val handler = this.handler
            if (handler != null) {
                // The runtime channel is attached, and what=3 is sent, only when a handler has
                // been attached. close detaches the channel again.
                RuntimeDebugChannel.attach(socket)
                handler.sendMessage(handler.obtainMessage(3))
            }
        } else {
            showConnectFailure()
        }
    }

    // endregion

    private const val TAG = "RemoteDebugManager"

    /**
     * These strings must match the "target" field of server frames, and they are also the target
     * written into forwarded replies.
     */
    private const val TARGET_NETWORK = "network"
    private const val TARGET_RUNTIME = "runtime"
    private const val TARGET_DOM = "dom"

    /**
     * dispatchMessage ignores frames with any other type value.
     */
    private const val TYPE_TEXT_MESSAGE = 0
    private const val TYPE_CLOSE_MESSAGE = 2

    /**
     * RFC 6455 reserves 4000–4999 for application use. This code marks closes started here, which
     * the server listener ignores.
     */
    private const val CLOSE_CODE = 4000

}
