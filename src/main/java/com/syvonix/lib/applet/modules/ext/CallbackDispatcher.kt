package com.syvonix.lib.applet.modules.ext

/** Hands an event to each of a list of callbacks. */
object CallbackDispatcher {

    /** Calls [action] with each of [callbacks], over a copy, so a callback may remove itself meanwhile. */
    fun <T> dispatch(callbacks: Collection<T>, action: (T) -> Unit) {
        callbacks.toList().forEach(action)
    }

    /** As [dispatch], then [onDone] once each callback had it. */
    fun <T> dispatch(callbacks: Collection<T>, action: (T) -> Unit, onDone: () -> Unit) {
        dispatch(callbacks, action)
        onDone()
    }
}
