/*
 * Bridges the Android accelerometer to native code. Overrides called for the native side start,
 * stop and enable readings. A lifecycle listener on GameSystemJNI creates and destroys the native
 * part and pauses or resumes the sensor. A SensorEventListener pushes x, y and z values to native
 * code. Start and stop work runs on the UI thread and reports its outcome back through a native
 * completion call. accelerometerRegistered records what was requested and sensorRegistered what
 * SensorManager actually holds, so the sensor can be dropped on pause and restored on resume with
 * the stored settings.
 */
package com.syvonix.lib.game.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.AccelerometerJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

import java.util.HashMap;
import java.util.Map;

public class AccelerometerBridge extends AccelerometerJNI {
    private final GameSystemJNI gameSystem;
    private final SensorManager sensorManager;

    /**
     * Maps the rate argument to a sensor type: 0 selects the raw accelerometer and 1 selects
     * linear acceleration, with gravity removed. Any other value makes get return null, and
     * unboxing that for getDefaultSensor throws NullPointerException.
     */
    private static final Map<Integer, Integer> SENSOR_TYPE_MAP = new HashMap<Integer, Integer>() {{
        put(0, Sensor.TYPE_ACCELEROMETER);
        put(1, Sensor.TYPE_LINEAR_ACCELERATION);
    }};

    /**
     * True from a successful start until a successful stop or state 0; state 2 with phase 1
     * re-registers the sensor only while this is set.
     */
    private boolean accelerometerRegistered = false;
    /**
     * Set only through _accelerometerChangeEnable; it gates event forwarding, not registration.
     */
    private boolean accelerometerEnabled = false;
    /**
     * True only while sensorListener is actually registered with the SensorManager.
     */
    private boolean sensorRegistered = false;
    /**
     * Last requested period in milliseconds and the type selector; these are kept across pauses so
     * a resume re-registers with the same settings.
     */
    private int samplingPeriodMs = Integer.MAX_VALUE;
    private int samplingRate = 0;

    public AccelerometerBridge(GameSystemJNI gameSystem) {
        this.gameSystem = gameSystem;

        gameSystem.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int phase, int state) {
                // State 0 clears the request, removes the sensor and destroys the native side, so
                // a later start begins from nothing.
                switch (state) {
                    case 0:
                        accelerometerRegistered = false;
                        unregisterSensor();
                        sensorRegistered = false;
                        nativeDestroy(AccelerometerBridge.this.gameSystem.getNativePtr());
                        break;
                    case 1:
                        // Phase 0 creates the native side. Any other phase only drops the sensor
                        // and keeps accelerometerRegistered, so state 2 can bring the sensor back.
                        if (phase == 0) {
                            nativeCreate(AccelerometerBridge.this.gameSystem.getNativePtr());
                        } else {
                            if (sensorRegistered) {
                                unregisterSensor();
                            }
                        }
                        break;
                    case 2:
                        // Resumes only if a start had succeeded; registerSensor reuses the stored
                        // period and type, which any successful start has set.
                        if (phase == 1 && accelerometerRegistered) {
                            registerSensor(samplingPeriodMs, samplingRate);
                        }
                        break;
                }

            }

            @Override
            public void onProgressFailure(int phase, int state, Throwable throwable) {

            }

            @Override
            public void onComplete(int phase, int state) {
                // A second unregister once state 0 completes; it costs nothing because
                // unregisterSensor returns true when nothing is registered.
                if (state == 0) {
                    unregisterSensor();
                }
            }
        });

        // Assigned after the listener is added and may be null; the start and stop paths treat a
        // null manager as failure.
        sensorManager = (SensorManager) gameSystem.getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void _accelerometerChangeEnable(boolean enable) {
        Log.v("fin_accelerometer_java", "Enter _accelerometerEnableListener(boolean enable)");

        // Only flips the flag read in onSensorChanged; no sensor is registered or removed here.
        this.accelerometerEnabled = enable;

        Log.v("fin_accelerometer_java", "Leave _accelerometerEnableListener(boolean enable)");
    }


    @Override
    protected void _startAccelerometer(final int periodMs, final int rate) {
        Log.v("fin_accelerometer_java", "Enter _startAccelerometer(final int samplingPeriodMS)");

        // Posted to the UI thread, so this method returns before anything is registered; the
        // outcome arrives later through nativeStartAccelerometerCallComplete.
        this.gameSystem.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                boolean success;

                // If the system has started, register now. If not, only store the settings so that
                // state 2 with phase 1 registers later. For example, start(20, 0) before the
                // system starts stores 20 ms and the plain accelerometer and still reports
                // success.
                if (gameSystem.isStarted()) {
                    success = registerSensor(periodMs, rate);
                } else if (sensorManager == null) {
                    success = false;
                } else {
                    samplingPeriodMs = periodMs;
                    samplingRate = rate;
                    success = true;
                }

                if (success) {
                    accelerometerRegistered = true;
                }

                // Called for every outcome, so each start request gets exactly one completion
                // call.
                nativeStartAccelerometerCallComplete(gameSystem.getNativePtr(), success);
            }
        });

        Log.v("fin_accelerometer_java", "Leave _startAccelerometer(final int samplingPeriodMS)");
    }

    @Override
    protected void _stopAccelerometer() {
        Log.v("fin_accelerometer_java", "Enter _stopAccelerometer()");

        this.gameSystem.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                boolean success;

                // Before the system starts nothing is registered, so stopping succeeds unless
                // there is no SensorManager.
                if (gameSystem.isStarted()) {
                    success = unregisterSensor();
                } else if (sensorManager == null) {
                    success = false;
                } else {
                    success = true;
                }

                if (success) {
                    accelerometerRegistered = false;
                }

                nativeStopAccelerometerCallComplete(gameSystem.getNativePtr(), success);
            }
        });

        Log.v("fin_accelerometer_java", "Leave _stopAccelerometer()");
    }

    private final SensorEventListener sensorListener =
        new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                    case Sensor.TYPE_LINEAR_ACCELERATION: {
                        // Events are dropped while disabled, even though the sensor stays
                        // registered.
                        if (accelerometerEnabled) {
                            nativeAccelerometerChange(gameSystem.getNativePtr(),
                                                      event.values[0],
                                                      event.values[1],
                                                      event.values[2]);
                        }
                        break;
                    }
                }
            }
        };

    private boolean registerSensor(int periodMs, int rate) {
        Log.v("fin_accelerometer_java", "Enter _startAccelerometer()");

        boolean success = false;
        if (this.sensorManager == null) {
            success = false;
        } else if (this.sensorRegistered) {
            // With the same period and type there is nothing to do. A change re-registers the
            // listener, since its sensor and rate are fixed when it is registered.
            if (samplingPeriodMs != periodMs || samplingRate != rate) {
                samplingPeriodMs = periodMs;
                samplingRate = rate;

                sensorManager.unregisterListener(sensorListener);
                sensorManager.registerListener(
                    sensorListener,
                    sensorManager.getDefaultSensor(SENSOR_TYPE_MAP.get(samplingRate)),
                    samplingPeriodMs * 1000);
            }
            success = true;
        } else {
            samplingPeriodMs = periodMs;
            samplingRate = rate;

            // samplingPeriodMs * 1000 gives the microseconds registerListener expects; for
            // example, 20 ms becomes 20000.
            sensorManager.registerListener(sensorListener,
                                           sensorManager.getDefaultSensor(SENSOR_TYPE_MAP.get(samplingRate)),
                                           samplingPeriodMs * 1000);

            this.sensorRegistered = true;
            success = true;
        }

        Log.v("fin_accelerometer_java", "Leave _startAccelerometer()");

        return success;
    }

    private boolean unregisterSensor() {
        Log.v("fin_accelerometer_java", "Enter _stopAccelerometer()");

        boolean success;
        // Having nothing registered counts as success, so repeated stops and the double unregister
        // around state 0 return true. A registered flag with no SensorManager is the only failure.
        if (this.sensorRegistered) {
            if (this.sensorManager == null) {
                success = false;
            } else {
                this.sensorManager.unregisterListener(sensorListener);
                this.sensorRegistered = false;
                success = true;
            }
        } else {
            success = true;
        }

        Log.v("fin_accelerometer_java", "Leave _stopAccelerometer()");

        return success;
    }
}
