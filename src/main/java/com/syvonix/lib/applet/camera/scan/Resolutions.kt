package com.syvonix.lib.applet.camera.scan

/** The preview heights of the low and medium resolutions, upright. */
fun resolutionPortraitInit(): Map<String, Int> = mapOf("low" to 640, "medium" to 1280)

/** The preview heights of the low and medium resolutions, sideways. */
fun resolutionLandscapeInit(): Map<String, Int> = mapOf("low" to 360, "medium" to 720)
