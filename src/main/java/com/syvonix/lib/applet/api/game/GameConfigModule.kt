/*
 * Tracks display rotation for game apps, reports it to the game runtime as an
 * "onDeviceOrientationChange" event, and exposes "setDeviceOrientation" to change it. Two sources
 * feed the shared rotation field: a configuration listener added in onCreate and removed in
 * onDestroy, and an OrientationEventListener enabled in onResume and disabled in onPause. Each
 * source sends an event only when the display rotation differs from that field, then updates it,
 * so a change seen by both is reported once. Non-game apps register neither.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.adaptive.ActivityHookerFragment
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.InvokeHandler
import com.syvonix.lib.applet.interfaces.api.JsonObjectInvokeHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class GameConfigModule(
    activity: FinAppHomeActivity
) : BaseGameModule(activity) {

    private val hooker by lazy { ActivityHookerFragment.getOrCreate(activity) }

    private val hookerCallback by lazy {
        object : ActivityHookerFragment.ConfigurationListener {
            /**
             * Captured when the lazy is first read in onCreate; rotation is checked only after the
             * configuration orientation flips, so a turn from 90 to 270 degrees, which stays
             * landscape, is left to the sensor listener.
             */
            private var orientation = activity.resources.configuration.orientation
            override fun onConfigurationChanged(configuration: Configuration) {
                if (configuration.orientation != orientation) {
                    val rotation = activity.windowManager.defaultDisplay.rotation
                    if (rotation != this@GameConfigModule.rotation) {
                        sendOrientationChange(rotation)
                        this@GameConfigModule.rotation = rotation
                    }
                    orientation = configuration.orientation
                }
            }
        }
    }

    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                // The raw sensor angle is not used; the display rotation is read instead, so only
                // changes the display has applied pass the comparison below.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }
                val rotation = activity.windowManager.defaultDisplay.rotation
                if (rotation != this@GameConfigModule.rotation) {
                    sendOrientationChange(rotation)
                    this@GameConfigModule.rotation = rotation
                }
            }
        }
    }

    private var rotation = activity.windowManager.defaultDisplay.rotation

    private val supportedActions by lazy {
        mapOf<String, InvokeHandler>(
            "setDeviceOrientation" to object : JsonObjectInvokeHandler() {
                override fun invokeAsync(event: String, data: JSONObject, callback: ICallback) {
                    try {
                        // Success is reported only when GameManager runs the completion block;
                        // exceptions thrown while starting the change are reported as failures.
                        gameManager.setDeviceOrientation(data.optString("value")) {
                            callback.onSuccess(apiOk(event))
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            }
        )
    }

    override fun getHandlers(): Map<String, InvokeHandler> = supportedActions

    override fun onCreate() {
        super.onCreate()
        if (this.isGameApp) {
            hooker.addListener(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this.isGameApp) {
            hooker.removeListener(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this.isGameApp) {
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.isGameApp) {
            orientationEventListener.enable()
        }
    }

    private fun sendOrientationChange(rotation: Int) {
        val orientation = when (rotation) {
            Surface.ROTATION_0 -> "portrait"
            Surface.ROTATION_90 -> "landscape"
            // Returning here skips the event, but callers still store the new rotation, so turning
            // from 180 back to 0 reports "portrait".
            Surface.ROTATION_180 -> return // not reported
            Surface.ROTATION_270 -> "landscapeReverse"
            else -> return
        }
        val data = JSONObject()
            .put("value", orientation)
            .toString()
        gameManager.sendEvent("onDeviceOrientationChange", data)
    }

}
