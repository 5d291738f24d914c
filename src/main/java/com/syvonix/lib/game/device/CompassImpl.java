/*
 * Computes a compass heading from accelerometer and magnetometer readings and pushes it to native
 * code. _startCompass/_stopCompass run on the UI thread. If the game system is started they
 * register or unregister the sensor listener; otherwise they only check that a SensorManager
 * exists. Both record the result in started and report it to native. The state listener ties
 * sensors to the lifecycle: leaving a higher state for 1 unregisters, 1 to 2 registers again if
 * started, and 0 clears everything. Headings reach native code only while changeEnabled is set.
 */
package com.syvonix.lib.game.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.CompassJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

public class CompassImpl extends CompassJNI {

    private final GameSystemJNI gameSystem;
    private final SensorManager sensorManager;

    /**
     * The on/off state native code asked for. It survives unregistering in state 1 so the move to
     * state 2 can resume the sensors.
     */
    private boolean started = false;
    private boolean changeEnabled = false;
    /**
     * Stops the listener from being registered twice and makes unregistering a no-op when nothing
     * is registered.
     */
    private boolean sensorsRegistered = false;

    CompassImpl(GameSystemJNI gs) {
        gameSystem = gs;
        sensorManager = (SensorManager) gs.getActivity().getSystemService(Context.SENSOR_SERVICE);

        gs.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgressFailure(int oldState, int newState, Throwable ex) {

            }

            @Override
            public void onProgress(int oldState, int newState) {
                switch (newState) {
                    case 0:
                        started = false;
                        unregisterSensors();
                        nativeDestroy(gameSystem.getNativePtr());
                        break;
                    case 1:
                        if (oldState == 0) {
                            nativeCreate(gameSystem.getNativePtr());
                        } else {
                            // Sensors are paused here while started stays true, so the next change
                            // from 1 to 2 registers them again.
                            if (sensorsRegistered) {
                                unregisterSensors();
                            }
                        }
                        break;
                    case 2:
                        if (oldState == 1) {
                            if (started) {
                                registerSensors();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onComplete(int oldState, int newState) {
                // Also unregisters once the change to state 0 completes, in addition to the
                // unregister in onProgress.
                if (newState == 0) {
                    unregisterSensors();
                }
            }
        });
    }

    @Override
    protected void _compassChangeEnable(boolean enable) {
        // Only gates notifyCompassChange; sensors keep running and the heading keeps being
        // computed while it is false.
        changeEnabled = enable;
    }

    @Override
    protected void _startCompass() {
        gameSystem.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                if (gameSystem.isStarted()) {
                    success = registerSensors();
                } else {
                    // Before the game system starts, success only means a SensorManager exists.
                    // Registration waits for the change from state 1 to 2, which checks started.
                    success = sensorManager != null;
                }

                if (success) {
                    started = true;
                }

                nativeStartCompassCallComplete(gameSystem.getNativePtr(), success);
            }
        });
    }

    @Override
    protected void _stopCompass() {
        gameSystem.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                if (gameSystem.isStarted()) {
                    success = unregisterSensors();
                } else {
                    success = sensorManager != null;
                }
                // started is cleared only on success, so a failed stop leaves it set.
                if (success) {
                    started = false;
                }
                nativeStopCompassCallComplete(gameSystem.getNativePtr(), success);
            }
        });
    }

    private void notifyCompassChange(float heading, String accuracy) {
        if (changeEnabled) {
            nativeCompassChange(gameSystem.getNativePtr(), heading, accuracy);
        }
    }

    private boolean registerSensors() {
        boolean result;

        if (sensorManager == null) {
            result = false;
        } else {
            // Register sensor listeners
            if (!sensorsRegistered) {
                // The last argument is the sampling period in microseconds, so 200000 asks for
                // about one reading every 0.2 s from each sensor.
                sensorManager.registerListener(sensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        200000);
                sensorManager.registerListener(sensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        200000);
                sensorsRegistered = true;
            }
            result = true;
        }

        return result;
    }

    private boolean unregisterSensors() {
        boolean success;
        if (sensorManager == null) {
            success = false;
        } else {
            if (sensorsRegistered) {
                sensorManager.unregisterListener(sensorListener);
                sensorsRegistered = false;
            }
            success = true;
        }
        return success;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        // Reused on every event to avoid allocating new arrays for each reading.
        private final float[] rotationMatrix = new float[9];
        private final float[] orientation = new float[3];

        // Each stays null until its sensor first reports, so no heading is computed until both
        // have a reading. After that, every event from either sensor recomputes the heading from
        // the latest pair.
        private float[] gravity = null;
        private float[] geomagnetic = null;
        // Last accuracy reported by either sensor. It is shared by both and sent with every
        // heading.
        private String accuracy = "no-contact";

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    this.accuracy = "unreliable";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    this.accuracy = "low";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    this.accuracy = "medium";
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    this.accuracy = "high";
                    break;
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                    this.accuracy = "no-contact";
                    break;
                default:
                    // Unrecognised codes keep their number, for example "unknown7".
                    this.accuracy = "unknown" + accuracy;
                    break;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The values are cloned so a later event cannot overwrite the stored reading.
                    gravity = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = event.values.clone();
                    break;
                default:
                    break;
            }

            // Rotation matrix based on current readings from accelerometer and magnetometer.
            if (( gravity != null ) && ( geomagnetic != null ) &&
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                SensorManager.getOrientation(rotationMatrix, orientation);
                // Azimuth is converted from radians (-π..π) to degrees. The next line shifts it
                // into 0..360, so -90° becomes (−90 + 360) % 360 = 270.
                double azimuth = orientation[0] * 180 / Math.PI;
                azimuth = (azimuth + 360) % 360; // Change from +/-180 to 0..360 value.
                notifyCompassChange((float) azimuth, accuracy);
            }
        }
    };
}
