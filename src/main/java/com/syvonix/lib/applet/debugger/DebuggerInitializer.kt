package com.syvonix.lib.applet.debugger

import android.content.Context
import com.syvonix.lib.applet.debugger.socket.InspectorServer
import com.syvonix.lib.applet.debugger.socket.SocketNames

/** Starts the device's inspector (its local socket "<process>_ide_remote") for a remote-debug session. */
object DebuggerInitializer {
    @JvmStatic
    fun initialize(context: Context, listener: InspectorServer.Listener) {
        InspectorServer(SocketNames.getSocketName("_ide_remote")).start(listener)
    }
}
