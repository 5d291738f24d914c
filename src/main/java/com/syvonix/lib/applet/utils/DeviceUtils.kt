/*
 * Reads two identifiers from the system on each call and keeps neither; both may be null.
 */
package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings

/** The device's identifiers, as the system gives them to an app. */
object DeviceUtils {

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * A missing Wi-Fi service or any exception during the lookup gives null instead of an error.
     */
    @SuppressLint("HardwareIds")
    @Suppress("DEPRECATION")
    fun getMacAddress(context: Context): String? =
        runCatching { (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.macAddress }.getOrNull()
}
