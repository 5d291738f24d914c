/*
 * Builds the answer to the page's getSystemInfo from the activity's display metrics, the Build
 * constants, the default locale, the app package's version name and the host's framework version.
 * Every size is turned from pixels into density-independent units by dividing by the density and
 * dropping the fraction.
 */
package com.syvonix.lib.applet.api.device

import android.os.Build
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getHostHeight
import com.syvonix.lib.applet.modules.ext.getHostWidth
import org.json.JSONObject
import java.util.Locale

/** The device and screen an applet runs on, as the page's getSystemInfo answers it. */
class SystemInfoApi(private val host: Host) {

    fun getSystemInfo(): JSONObject {
        val activity = host.activity
        val metrics = activity.resources.displayMetrics
        val density = metrics.density
        // The status bar height comes from the platform's dimen resource; getIdentifier returns 0
        // when that resource is absent, and the height is then 0.
        val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBar = if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 0
        // Example: widthPixels 1080 at density 2.75 gives 392.7, so screenWidth is 392.
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("pixelRatio", density.toDouble())
            .put("screenWidth", (metrics.widthPixels / density).toInt())
            .put("screenHeight", (metrics.heightPixels / density).toInt())
            .put("windowWidth", (getHostWidth(host) / density).toInt())
            .put("windowHeight", (getHostHeight(host) / density).toInt())
            .put("statusBarHeight", (statusBar / density).toInt())
            .put("language", Locale.getDefault().toLanguageTag())
            .put("version", activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
            .put("system", "Android ${Build.VERSION.RELEASE}")
            .put("platform", "android")
            .put("SDKVersion", host.appConfig.frameworkVersion)
    }
}
