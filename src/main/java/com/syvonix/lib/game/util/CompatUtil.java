/*
 * Small static helpers for null checks, permission checks against the current process, and the
 * notification setting.
 */
package com.syvonix.lib.game.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

@SuppressLint("ObsoleteSdkInt")
public final class CompatUtil {

    /**
     * Returns its argument so the check can be used inline.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    public static int checkPermission(Context context, String permission) {
        requireNonNull(permission, "permission must be non-null");
        // Checks against this process's pid and uid, returning PackageManager.PERMISSION_GRANTED
        // or PERMISSION_DENIED.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
