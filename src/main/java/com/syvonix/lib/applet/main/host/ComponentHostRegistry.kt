package com.syvonix.lib.applet.main.host

import java.util.concurrent.ConcurrentHashMap

/** The applets running as components inside the host app's own screens, by applet id. */
object ComponentHostRegistry {
    private val hosts = ConcurrentHashMap<String, ComponentHostMarker>()

    @JvmStatic
    fun register(appId: String, host: ComponentHostMarker) {
        hosts[appId] = host
    }

    @JvmStatic
    fun unregister(appId: String) {
        hosts.remove(appId)
    }

    @JvmStatic
    fun find(appId: String): ComponentHostMarker? = hosts[appId]
}
