/*
 * Small helpers for a main-thread check, an unchecked cast and a membership test.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.Looper

fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.cast() = this as T
fun <T> T?.contains(vararg args: T): Boolean {
    return this?.run {
        // A null receiver gives false even when args contain null.
        args.any { it == this }
    } ?: false
}
