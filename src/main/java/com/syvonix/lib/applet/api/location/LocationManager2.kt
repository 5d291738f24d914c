/*
 * Keeps at most one ILocationClient per manager and ties it to the hosting activity. Each start
 * call first tears down any existing client, then wraps the caller's LocationCallback so that
 * start events also notify the app host with usingToken. Pause, resume and destroy pair
 * notifyUsingLocation with cancelUsing under that same token. The foreground service is started
 * when location starts or resumes, and stopped on destroy only when the client reports
 * allowBackground.
 */
package com.syvonix.lib.applet.api.location

import android.app.Activity
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

/**
 * 定位管理器
 */
class LocationManager2 {
    /**
     * Identity-based token for this manager instance, so the host can match each
     * notifyUsingLocation with its later cancelUsing.
     */
    private val usingToken = hashCode()
    /**
     * Set true only by startForegroundLocation and reset by destroyClient, so a plain
     * startLocation leaves isLocating() false.
     */
    private var locating = false
    private var client: ILocationClient? = null

    fun isLocating(): Boolean {
        return locating
    }

    /**
     * 开始定位并启动定位前台服务，已有的定位请求会先被销毁
     */
    fun startForegroundLocation(
            provider: String,
            activity: Activity,
            type: CoordType,
            callback: LocationCallback
    ) {
        destroyClient(activity)

        locating = true
        // Adds the host notification and, after the caller's own onStartLocation, the foreground
        // service start; failures and results pass straight through.
        val callback2 = object : LocationCallback() {
            override fun onStartLocation() {
                (activity as? FinAppHomeActivity)?.appHost()?.notifyUsingLocation(usingToken)
                callback.onStartLocation()

                FinAppLocationForegroundService.start(activity)
            }

            override fun onFailure(message: String) {
                callback.onFailure(message)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        // The arguments here differ from startLocation's only in onlyForeground = true; which
        // client is built depends solely on provider equalling "mapSdk".
        client = if (provider == "mapSdk") {
            createMapSdkLocationClient(
                activity,
                onlyOnce = false,
                onlyForeground = true,
                background = true,
                type,
                callback2
            )
        } else {
            createLocationClient(
                activity,
                onlyOnce = false,
                onlyForeground = true,
                background = true,
                type,
                callback2
            )
        }
        client?.startLocation()
    }

    /**
     * 开始定位，已有的定位请求会先被销毁
     */
    fun startLocation(
            provider: String,
            activity: Activity,
            type: CoordType,
            callback: LocationCallback
    ) {
        destroyClient(activity)

        // Same wrapper as in startForegroundLocation, but without starting the foreground service
        // from onStartLocation.
        val callback2 = object : LocationCallback() {
            override fun onStartLocation() {
                (activity as? FinAppHomeActivity)?.appHost()?.notifyUsingLocation(usingToken)
                callback.onStartLocation()
            }

            override fun onFailure(message: String) {
                callback.onFailure(message)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }
        }
        client = if (provider == "mapSdk") {
            createMapSdkLocationClient(
                activity,
                onlyOnce = false,
                onlyForeground = false,
                background = true,
                type,
                callback2
            )
        } else {
            createLocationClient(
                activity,
                onlyOnce = false,
                onlyForeground = false,
                background = true,
                type,
                callback2
            )
        }
        client?.startLocation()
    }

    /**
     * 停止定位
     */
    fun stopLocationWithCallback(activity: Activity, callback: ICallback) {
        // No client means no update is running, so the caller gets a fail result and nothing is
        // torn down.
        if (client == null) {
            callback.fail("location update not enabled")
            return
        }
        destroyClient(activity)
        callback.onSuccess(null)
    }

    /**
     * 暂停定位
     */
    fun pauseLocation(activity: Activity) {
        // Pausing withdraws the host usage token but keeps the client, so resumeLocation can
        // restart it.
        client?.run {
            pause()
            (activity as? FinAppHomeActivity)?.appHost()
                    ?.cancelUsing(usingToken)
        }
    }

    fun resumeLocation(activity: Activity) {
        client?.run {
            // resume() reports whether the client restarted; only then is the host told that
            // location is in use again.
            val resumed = resume()
            if (resumed) {
                (activity as? FinAppHomeActivity)?.appHost()?.notifyUsingLocation(usingToken)
            }

            // A started, background-capable client also re-notifies the host and restarts the
            // foreground service, so both notifications can fire on one resume.
            if (allowBackground) {
                if (isStarted) {
                    (activity as? FinAppHomeActivity)?.appHost()?.notifyUsingLocation(usingToken)
                    FinAppLocationForegroundService.start(activity)
                }
            }
        }
    }

    fun stopLocation(activity: Activity) {
        destroyClient(activity)
    }

    private fun destroyClient(activity: Activity) {
        // Cleared first, so the flag is reset even when there is no client to destroy.
        locating = false
        client?.run {
            destroy()
            (activity as? FinAppHomeActivity)?.appHost()?.cancelUsing(usingToken)
            if (allowBackground) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        // Cleared last so the client's properties stay readable during the teardown above and
        // later calls see no active client.
        client = null
    }
}
