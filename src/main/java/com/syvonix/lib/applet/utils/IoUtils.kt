package com.syvonix.lib.applet.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {

    /** Closes each of [closeables] that is there, ignoring failures. */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: IOException) {
            }
        }
    }
}
