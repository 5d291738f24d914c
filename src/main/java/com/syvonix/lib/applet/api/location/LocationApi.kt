/*
 * Serves four location calls. Each reading call first asks AppletScopeManager for the location
 * scope and fails with auth deny when it is refused, while stopLocationUpdate goes straight to the
 * shared LocationManager2. A single reading answers the call's callback. Continuous updates answer
 * the call when they start, then push every reading to the service bridge. The screen's pause and
 * resume are passed on to the same manager.
 */
package com.syvonix.lib.applet.api.location

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import org.json.JSONObject

/**
 * The applet's location: one fix (getLocation), or updates through LocationManager2 that go to
 * the service as onLocationChange, in the foreground or (with a foreground service) in the background.
 */
class LocationApi(private val host: Host) : BaseApi(host.activity) {
    /**
     * There is one manager per API instance, so stop, pause and resume reach the updates that an
     * earlier start call began.
     */
    private val locationManager = LocationManager2()

    override fun apis(): Array<String> =
        arrayOf("getLocation", "startLocationUpdate", "startLocationUpdateBackground", "stopLocationUpdate")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Only the exact string "gcj02" picks GCJ02; a missing or any other type falls back to
        // WGS84.
        val type = if (param.optString("type") == "gcj02") CoordType.GCJ02 else CoordType.WGS84
        // Stopping needs no scope, so it is handled before the permission request.
        if (event == "stopLocationUpdate") {
            locationManager.stopLocationWithCallback(host.activity, callback)
            return
        }
        // The background variant asks for both scopes in one request, and the lambda runs once
        // with the user's overall answer.
        AppletScopeManager(context, host.appId).requestScope(host, ScopeRequest().apply {
            addScope("scope.userLocation")
            if (event == "startLocationUpdateBackground") addScope("scope.userLocationBackground")
        }) { allowed ->
            if (!allowed) {
                authDeny(callback, event)
                return@requestScope
            }
            when (event) {
                "getLocation" -> createLocationClient(host.activity, onlyOnce = true, onlyForeground = true, background = false, type,
                    object : LocationCallback() {
                        override fun onStartLocation() {}
                        override fun onFailure(message: String) = callback.fail(message)
                        override fun onLocationResult(location: Location) = callback.onSuccess(location.toJson())
                    }).startLocation()
                "startLocationUpdate" -> locationManager.startLocation("system", host.activity, type, updates(event, callback))
                "startLocationUpdateBackground" -> locationManager.startForegroundLocation("system", host.activity, type, updates(event, callback))
            }
        }
    }

    /**
     * This callback answers the call with an empty success when the updates start. After that,
     * each reading goes to the service bridge as an onLocationChange event rather than through the
     * callback.
     */
    private fun updates(event: String, callback: ICallback) = object : LocationCallback() {
        override fun onStartLocation() = callback.onSuccess(null)
        override fun onFailure(message: String) = callback.fail(message)
        override fun onLocationResult(location: Location) {
            host.sendToServiceJSBridge("onLocationChange", location.toJson().toString(), 0)
        }
    }

    private fun Location.toJson() = JSONObject().put("latitude", latitude).put("longitude", longitude)
        .put("accuracy", accuracy.toDouble()).put("altitude", altitude).put("speed", speed.toDouble())

    /** Foreground-only updates stop while the applet is away and go on when it comes back. */
    override fun onPause() {
        if (!locationManager.isLocating()) locationManager.pauseLocation(host.activity)
    }

    override fun onResume() {
        locationManager.resumeLocation(host.activity)
    }
}
