package com.syvonix.lib.applet.debugger.runtime

/** The DevTools command that turns the runtime's debugging on. */
object RuntimeDebugCommand {
    @JvmStatic
    fun getMethod(): String = "Runtime.enable"
}
