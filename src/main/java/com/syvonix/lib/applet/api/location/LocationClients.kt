package com.syvonix.lib.applet.api.location

import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

/** A client over the system's location provider (GPS, else network). */
fun createLocationClient(
    activity: Activity,
    onlyOnce: Boolean,
    onlyForeground: Boolean,
    background: Boolean,
    type: CoordType,
    callback: LocationCallback
): ILocationClient = SystemLocationClient(activity.applicationContext, onlyOnce, background, callback)

/** No map SDK is in this app: its fixes come from the system's provider. */
fun createMapSdkLocationClient(
    activity: Activity,
    onlyOnce: Boolean,
    onlyForeground: Boolean,
    background: Boolean,
    type: CoordType,
    callback: LocationCallback
): ILocationClient = createLocationClient(activity, onlyOnce, onlyForeground, background, type, callback)

private class SystemLocationClient(
    context: Context,
    private val onlyOnce: Boolean,
    override val allowBackground: Boolean,
    private val callback: LocationCallback
) : ILocationClient {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    override var isStarted = false
        private set
    private var paused = false

    private val listener = LocationListener { fix ->
        callback.onLocationResult(Location(fix.latitude, fix.longitude, fix.accuracy, fix.altitude, fix.speed))
        if (onlyOnce) destroy()
    }

    private fun request(): Boolean {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure("location service disabled")
            return false
        }
        return try {
            manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
            true
        } catch (e: SecurityException) {
            callback.onFailure("system permission denied")
            false
        }
    }

    override fun startLocation() {
        if (request()) {
            isStarted = true
            callback.onStartLocation()
        }
    }

    override fun pause() {
        if (isStarted && !paused) {
            manager.removeUpdates(listener)
            paused = true
        }
    }

    override fun resume(): Boolean {
        if (!paused) return false
        paused = false
        return request()
    }

    override fun destroy() {
        manager.removeUpdates(listener)
        isStarted = false
        paused = false
    }
}
