package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.canvas2.binding.annotation.Bind
import com.syvonix.lib.applet.modules.log.FLog

/** A game's `console` in its V8 runtime: what the script logs goes to the runtime's log. */
class V8Console {

    @Bind
    fun log(message: String?) = FLog.d(TAG, message)

    @Bind
    fun warn(message: String?) = FLog.w(TAG, message)

    @Bind
    fun error(message: String?) = FLog.e(TAG, message)

    companion object {
        private const val TAG = "V8Console"
    }
}
