/*
 * Vibrates the device once for a duration in milliseconds, returning false without vibrating when
 * no vibrator service or hardware is present.
 */
package com.syvonix.lib.game.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {

    @SuppressLint("MissingPermission")
    public static boolean vibrate(final Activity activity, long duration)  {
        final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // API 26 and later use a one-shot effect at default amplitude; older versions play a
            // pattern of zero delay then the duration, with -1 meaning no repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(new long[]{0L, duration}, -1);
            }
            return true;
        }
        return false;
    }
}
