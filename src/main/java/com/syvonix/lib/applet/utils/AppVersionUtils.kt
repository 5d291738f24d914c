package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

/** The host app's version name ("" before the SDK is set up). */
object AppVersionUtils {
    @JvmStatic
    fun getAppVersion(): String {
        val app = FinAppEnv.application ?: FinAppClient.application ?: return ""
        return runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty()
    }
}
