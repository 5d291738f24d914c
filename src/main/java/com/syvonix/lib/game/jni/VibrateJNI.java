/*
 * Entry point for vibration requests that native code invokes. The vibration runs on the
 * activity's UI thread, and its result is then sent back to native code together with the
 * requested duration and the system's native pointer.
 */
package com.syvonix.lib.game.jni;

import com.syvonix.lib.game.device.VibrationHelper;

public final class VibrateJNI {

    static native void NativeInit();
    private static native void nativeVibrateCallComplete(long jsBridgePtr, boolean success, long duration);

    @InvokeByNative
    private static void _Vibrate(final GameSystemJNI system, final long duration) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean success = VibrationHelper.vibrate(system.activity, duration);
                nativeVibrateCallComplete(system.getNativePtr(), success, duration);
            }
        });
    }

}
