/*
 * Holds a camera component's settings, built by fromJson from a page's JSON, with compat getters
 * that bound the raw lens and resolution to fixed sets.
 */
package com.syvonix.lib.applet.model

import org.json.JSONObject

/** A page's camera component: its mode (normal or scanCode), lens, resolution, flash and frame size. */
class CameraParams(
    val mode: String = "normal",
    private val devicePosition: String? = null,
    private val resolution: String? = null,
    val flash: String = "auto",
    val frameSize: String = "medium",
    val cameraId: String? = null,
    val webviewId: Int = 0
) {
    /**
     * Anything but exactly "front", null included, gives "back".
     */
    fun getDevicePositionCompat(): String = if (devicePosition == "front") "front" else "back"

    /**
     * Keeps low, medium or high; null or any other string, e.g. "ultra", gives "medium".
     */
    fun getResolutionCompat(): String = resolution?.takeIf { it == "low" || it == "medium" || it == "high" } ?: "medium"

    companion object {
        /**
         * optString yields an empty string for a missing key, so takeIf turns an absent or empty
         * devicePosition, resolution or cameraId into null.
         */
        @JvmStatic
        fun fromJson(data: JSONObject, webviewId: Int) = CameraParams(
            data.optString("mode", "normal"), data.optString("devicePosition").takeIf { it.isNotEmpty() },
            data.optString("resolution").takeIf { it.isNotEmpty() }, data.optString("flash", "auto"),
            data.optString("frameSize", "medium"), data.optString("cameraId").takeIf { it.isNotEmpty() }, webviewId
        )
    }
}
