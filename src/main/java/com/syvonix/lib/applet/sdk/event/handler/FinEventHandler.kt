package com.syvonix.lib.applet.sdk.event.handler

/** Answers a custom event (FinEventHelper), or takes the answer back where the event was sent from. */
interface FinEventHandler {
    fun customInvoke(viewId: String?, param: Any?): Any?
}
