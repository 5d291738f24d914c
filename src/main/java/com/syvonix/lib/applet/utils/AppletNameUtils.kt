package com.syvonix.lib.applet.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** The applet screens' names, as the manifest labels them. */
object AppletNameUtils {

    /** The label of the activity [activityName] of this app, or null when there's none. */
    @JvmStatic
    fun getAppletName(context: Context, activityName: String?): CharSequence? {
        if (activityName.isNullOrEmpty()) return null
        return try {
            val info = context.packageManager.getActivityInfo(ComponentName(context, activityName), 0)
            info.loadLabel(context.packageManager)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** True in the host app's own processes, where the SDK's config is FinAppClient's. */
    @JvmStatic
    fun isSandboxMode(context: Context): Boolean = !com.syvonix.lib.applet.client.FinAppClient.isFinAppProcess(context)
}
