package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.utils.MainHandler

/** Runs [action] on each element, over a copy (an action may add to the collection). */
fun <T> Collection<T>.dispatchAll(action: (T) -> Unit) = toList().forEach(action)

/** Runs [action] on each element on the main thread. */
fun <T> Collection<T>.dispatchOnMain(action: T.() -> Unit) {
    val all = toList()
    MainHandler.runOnUiThread { all.forEach { it.action() } }
}

/** Runs [action] on each element, over a copy (an action may take itself off the collection). */
fun <T> Collection<T>.forEachItem(action: (T) -> Unit) = dispatchAll(action)
