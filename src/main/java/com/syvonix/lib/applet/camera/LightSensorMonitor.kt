/*
 * Takes a single ambient light reading and reports, to a weakly held listener, whether it is at or
 * below the threshold. register starts sampling; the first event delivers the result, clears the
 * reference and unregisters.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.lang.ref.WeakReference

class LightSensorMonitor(context: Context, private val threshold: Int) {
    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)

    private var managerRef:WeakReference<ThresholdListener>? = null

    fun getThreshold(): Int {
        return threshold
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event?.let {
                // For TYPE_LIGHT this is illuminance in lux; with threshold 50, a reading of 50.0
                // gives isDark true and 50.1 gives false.
                val light = it.values[0]
                managerRef?.let {ref->
                    ref.get()?.onLightChanged(light <= threshold,light)
                    ref.clear()
                }
                sensorManager.unregisterListener(this);
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    }

    fun register(listener : ThresholdListener) {
        // Held weakly: if the listener has been collected by the time a reading arrives, no
        // callback is made.
        this.managerRef = WeakReference(listener)
        // The last argument is the requested sampling period in microseconds, here 10 ms.
        sensorManager.registerListener(this.listener,lightSensor,10*1000)
    }

    interface ThresholdListener {
        fun onLightChanged(isDark: Boolean, light: Float)
    }
}
