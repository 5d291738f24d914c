package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The applet's update check as its service hears it: once the service's launch was called, it is
 * told whether the store's applet info brought a new package (onCheckForUpdate), and that an update
 * failed when the framework didn't load while an older one was on the device (onUpdateFailed).
 * What comes before the launch waits for it.
 */
class AppletUpdateManager(private val host: Host) {

    private var launched = false
    private val pending = mutableListOf<Pair<String, JSONObject>>()

    fun onAppletInfoLoaded(hasDownloadedApplet: Boolean, success: Boolean) =
        send("onCheckForUpdate", JSONObject().put("hasUpdate", success && hasDownloadedApplet))

    fun onFrameworkLoaded(hasDownloadedFramework: Boolean, success: Boolean) {
        if (!success && hasDownloadedFramework) send("onUpdateFailed", JSONObject())
    }

    fun onLaunchCalled() {
        launched = true
        pending.forEach { (event, data) -> host.sendToServiceJSBridge(event, data.toString()) }
        pending.clear()
    }

    private fun send(event: String, data: JSONObject) {
        if (launched) host.sendToServiceJSBridge(event, data.toString()) else pending.add(event to data)
    }
}
