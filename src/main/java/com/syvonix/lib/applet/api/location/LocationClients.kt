/*
 * Adapts Android's LocationManager to the ILocationClient that the location APIs drive. Both
 * factory functions end in a SystemLocationClient on the application context. It listens to one
 * system provider and hands each reading to the LocationCallback, shifted to GCJ02 when that type
 * was asked for. startLocation registers and sets isStarted, pause unregisters and sets paused,
 * resume registers again only when paused, and destroy unregisters and clears both flags.
 */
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
): ILocationClient = SystemLocationClient(activity.applicationContext, onlyOnce, background, type, callback)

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
    private val type: CoordType,
    private val callback: LocationCallback
) : ILocationClient {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    override var isStarted = false
        private set
    private var paused = false

    // Each reading is converted before it is handed on. A one-time client then removes its
    // listener, so no further readings are requested.
    private val listener = LocationListener { fix ->
        val (lat, lng) = if (type == CoordType.GCJ02) toGcj02(fix.latitude, fix.longitude) else fix.latitude to fix.longitude
        callback.onLocationResult(Location(lat, lng, fix.accuracy, fix.altitude, fix.speed))
        if (onlyOnce) destroy()
    }

    // GPS is tried before network, and the first enabled provider is used. With neither enabled,
    // or on a SecurityException for the permission, the failure goes to the callback and false
    // keeps the client from being marked started.
    private fun request(): Boolean {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure("location service disabled")
            return false
        }
        return try {
            // Readings come no more often than every 1000 ms, with no minimum distance, and are
            // delivered on the main thread.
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

/** A WGS84 point in GCJ02 (the offset the map services in China use); points outside China stay as they are. */
private fun toGcj02(lat: Double, lng: Double): Pair<Double, Double> {
    // Outside this longitude and latitude box the point is returned unchanged. For example,
    // longitude 2.35 is below 72.004, so lat and lng come back as given.
    if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return lat to lng
    val a = 6378245.0
    val ee = 0.00669342162296594323
    val x = lng - 105.0
    val y = lat - 35.0
    // The offsets are first computed from x and y, the point's distance in degrees from longitude
    // 105 and latitude 35, as sums of polynomial and sine terms.
    var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) +
        (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0 +
        (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0 +
        (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0
    var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) +
        (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0 +
        (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0 +
        (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
    val radLat = lat / 180.0 * Math.PI
    val magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat)
    val sqrtMagic = Math.sqrt(magic)
    // They are then scaled into degrees by factors that depend on the point's latitude through
    // radLat, magic and sqrtMagic, and added to the input.
    dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI)
    dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI)
    return lat + dLat to lng + dLng
}
