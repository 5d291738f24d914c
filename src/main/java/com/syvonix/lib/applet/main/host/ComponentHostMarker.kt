package com.syvonix.lib.applet.main.host

/** Marks a host of an applet started as a component inside the host app's own screen. */
interface ComponentHostMarker {
    /** The host app's callback for the component (a GameCallback for a game). */
    val callback: com.syvonix.lib.applet.sdk.component.ComponentCallback?
}
