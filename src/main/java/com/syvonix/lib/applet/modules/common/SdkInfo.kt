package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build

/** The Android version of the device. */
val androidSystemVersion: String get() = Build.VERSION.RELEASE ?: ""

/** The runtime SDK's own settings. */
class SdkInfo(private val context: Context) {

    /** The runtime SDK's version (the one the gray-version rules are sent). */
    fun getSdkVersion(): String = SDK_VERSION

    companion object {
        const val SDK_VERSION = "2.45.53"
    }
}
