package com.syvonix.lib.applet.debugger.runtime

import okhttp3.WebSocket

/** The relay's socket that the runtime's debugger uses while a remote-debug session has joined its channel. */
object RuntimeDebugChannel {

    @Volatile
    var socket: WebSocket? = null
        private set

    @JvmStatic
    fun attach(socket: WebSocket) {
        this.socket = socket
    }

    @JvmStatic
    fun detach() {
        socket = null
    }
}
