package com.syvonix.lib.applet.sdk.location

/** A source of fixes that LocationManager2 starts, pauses, resumes and destroys. */
interface ILocationClient {
    /** The fixes may go on while the applet is in the background. */
    val allowBackground: Boolean
    val isStarted: Boolean
    fun startLocation()
    fun pause()
    /** True when the client was paused and takes fixes again. */
    fun resume(): Boolean
    fun destroy()
}
