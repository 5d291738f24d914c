package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.common.event.FinEvent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * The runtime's custom events: a host's SDK (its map SDK, for one) registers the handler that answers
 * an event's name; the sender's handler takes the answer.
 */
object FinEventHelper {

    private val handlers = HashMap<String, FinEventHandler>()

    fun registerCustomEventHandler(name: String, handler: FinEventHandler) {
        handlers[name] = handler
    }

    /** [event] goes to the handler registered for [name]; its answer (none without a handler) goes to [callback]. */
    fun sendCustomEvent(host: Host, name: String, param: Any?, callback: FinEventHandler?, event: FinEvent) {
        val handler = handlers[name] ?: return FLog.d("FinEventHelper", "${host.appId}: no handler for $name($param)")
        callback?.customInvoke(null, handler.customInvoke(null, event))
    }
}
