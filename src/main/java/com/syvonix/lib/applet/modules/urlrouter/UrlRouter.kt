package com.syvonix.lib.applet.modules.urlrouter

import android.app.Activity
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Opens what a URL of the runtime's router [scheme] names: `<scheme>://applet?appId=<id>[&path=<page>][&query=<its query>]`
 * starts that applet (at that page) through the SDK's start, with its checks.
 */
class UrlRouter(private val activity: Activity, private val scheme: String) {

    /** Whether [url] named an applet, which is then started. */
    fun route(url: String): Boolean {
        if (!url.startsWith(scheme, true)) return false
        val uri = Uri.parse(url)
        val appId = uri.getQueryParameter("appId")
        if (appId.isNullOrEmpty()) return false
        val request = IFinAppletRequest.fromAppId(appId)
        uri.getQueryParameter("path")?.let { request.setStartParams(FinAppInfo.StartParams(it, uri.getQueryParameter("query"), null, null), null) }
        FinAppClient.appletApiManager.startApplet(activity, request, null)
        return true
    }
}
