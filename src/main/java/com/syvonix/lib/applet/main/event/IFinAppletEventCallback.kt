package com.syvonix.lib.applet.main.event

/** Hears an applet load's events (with whether they move its state on). */
interface IFinAppletEventCallback {
    fun onEvent(event: String, updateState: Boolean, extra: Map<String, Any?>?)
}
