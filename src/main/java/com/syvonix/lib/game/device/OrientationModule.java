/*
 * Tracks the display rotation and reports changes to native code. An OrientationEventListener
 * wakes up on sensor updates, but only the display's Surface rotation constant is compared, never
 * the raw angle. Native code is therefore told only when that constant changes. The cached value
 * is seeded when the native side is created on 0→1 and is returned by _getDeviceOrientation.
 * Entering state 0 disables the listener and destroys the native side.
 */
package com.syvonix.lib.game.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.OrientationJNI;

public class OrientationModule extends OrientationJNI {

    private final GameSystemJNI system;
    private final OrientationEventListener orientationListener;
    /**
     * The last Surface.ROTATION_* value seen. It is shared by the sensor callback, the state
     * listener and the getter.
     */
    private int rotation = Surface.ROTATION_0;

    public OrientationModule(final GameSystemJNI system) {
        this.system = system;
        system.addStateListener(new ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0 && newState == 1) {
                    rotation = getDisplayRotation(system.getActivity());
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    orientationListener.disable();
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {
            }

            @Override
            public void onComplete(int oldState, int state) {

            }
        });

        // The angle in degrees is ignored. For example, tilting the device without the display
        // turning yields the same rotation and sends nothing, while a turn to landscape changes
        // the value to ROTATION_90 or ROTATION_270 and is reported once.
        orientationListener = new OrientationEventListener(system.getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int deviceRotation = getDisplayRotation(system.getActivity());
                if (rotation != deviceRotation) {
                    rotation = deviceRotation;
                    nativeOnDeviceOrientationChange(system.getNativePtr(), deviceRotation);
                }
            }
        };
    }

    @Override
    protected void _setDeviceOrientationReceiver(boolean enable) {
        if (enable) {
            // Without a suitable sensor, an enable request only logs. Native code gets no error
            // and the rotation stays at its last value.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                Log.e("fin_device_orientation", "current device sensor is not supported!");
            }

        } else {
            orientationListener.disable();
        }
    }

    /**
     * 获取当前屏幕的旋转方向，获取失败时返回0
     * @param activity Activity
     * @return int
     */
    private static int getDisplayRotation(Activity activity){
        // From Android R the activity's own display is used; older versions read the default
        // display from the WindowManager.
        Display display=null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = activity.getDisplay();
            }
            else {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
            }
            return display.getRotation();
        }
        catch (NullPointerException e){
            e.printStackTrace();
            return Surface.ROTATION_0;
        }
    }

    /**
     * Returns the cached value without querying the display, so it reflects the last create or
     * change event.
     */
    @Override
    protected int _getDeviceOrientation() {
        return rotation;
    }
}
