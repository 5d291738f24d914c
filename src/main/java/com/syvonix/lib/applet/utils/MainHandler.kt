package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/** The main thread's handler, and runs of a block on the main thread. */
object MainHandler {

    @JvmStatic
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun get(): Handler = handler

    /** Runs [block] now when on the main thread, else posts it there. */
    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    @JvmStatic
    fun runOnMainThread(block: () -> Unit) = runOnUiThread(block)
}
