package com.syvonix.lib.applet.sdk.location.model

/** A fix as it goes to the applet. */
class Location(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val speed: Float
)
