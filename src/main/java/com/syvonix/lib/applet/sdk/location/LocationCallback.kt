package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

/** Hears a location client: it started, it failed, or a fix came. */
abstract class LocationCallback {
    abstract fun onStartLocation()
    abstract fun onFailure(message: String)
    abstract fun onLocationResult(location: Location)
}
