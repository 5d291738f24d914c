package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.main.host.Host

/**
 * Where a load step reports its events: the host's loader records each with its time (and extras,
 * such as a package's size), and one that [updateState] marks moves the load's state on.
 */
class AppContext(private val host: Host) {

    @JvmOverloads
    fun reportEvent(event: String, updateState: Boolean, extra: Map<String, Any?>? = null) =
        host.loader.finAppletEventCallback.onEvent(event, updateState, extra)
}
