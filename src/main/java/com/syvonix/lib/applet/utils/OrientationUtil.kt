/*
 * Applies the configured common UI orientation to an activity, reading the applet-process config
 * or, in other processes, the client config.
 */
package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

object OrientationUtil {

    @SuppressLint("WrongConstant")
    fun configOrientation(activity: Activity) {
        // -3: no orientation configured
        val orientation = if (FinAppEnv.isAppletProcess()) {
            FinAppEnv.finAppConfig.uiConfig.commonUISupportOrientation
        } else {
            FinAppClient.finAppConfig?.uiConfig?.commonUISupportOrientation
                ?: -3
        }
        // Only -3 leaves requestedOrientation untouched; any other value is passed on as it is.
        if (orientation != -3) {
            activity.requestedOrientation = orientation
        }
    }

}
