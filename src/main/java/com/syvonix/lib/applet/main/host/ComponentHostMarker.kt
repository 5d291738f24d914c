package com.syvonix.lib.applet.main.host

/** Marks a host of an applet started as a component inside the host app's own screen. */
interface ComponentHostMarker
