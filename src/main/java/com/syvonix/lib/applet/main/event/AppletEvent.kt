/*
 * Immutable record of one applet event: which applet it came from, the event name and its
 * timestamp.
 */
package com.syvonix.lib.applet.main.event

data class AppletEvent(
    val appId: String,
    val name: String,
    val timestamp: Long
) {
    companion object
}
