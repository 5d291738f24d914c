package com.syvonix.lib.applet.main.host

/** Marks a host of an applet started as a component inside the host app's own screen. */
interface ComponentHostMarker {
    /** The host app's callback for the component (a GameCallback for a game). */
    val callback: com.syvonix.lib.applet.sdk.component.ComponentCallback?

    fun getComponentCallback(): com.syvonix.lib.applet.sdk.component.ComponentCallback? = callback
}

/** A component's host, under the name the loader gives it. */
typealias ComponentHost = ComponentHostMarker
