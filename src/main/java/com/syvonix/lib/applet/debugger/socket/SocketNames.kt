package com.syvonix.lib.applet.debugger.socket

import android.os.Process

/** Names of this process's local (abstract-namespace) debug sockets. */
object SocketNames {
    @JvmStatic
    fun getSocketName(suffix: String): String = "finapplet_${Process.myPid()}$suffix"
}
