package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.UUID

/** The runtime's analytics events of applet starts and closes, kept per store until reported. */
val eventRecorder: AppletEventRecorder by lazy { AppletEventRecorder() }

class AppletEventRecorder internal constructor() {

    fun recordStartApplet(
        appletId: String?, appletVersion: String?, appletSequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String?, groupId: String?, apiUrl: String?, desc: String?, timestamp: Long
    ) = record(
        apiUrl, "startApplet", timestamp,
        mapOf("appId" to appletId, "appVersion" to appletVersion, "sequence" to appletSequence, "isGray" to isGrayVersion,
            "frameworkVersion" to frameworkVersion, "groupId" to groupId, "desc" to desc)
    )

    fun recordAppletClose(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, timestamp: Long, openTime: Long, closeTime: Long, path: String
    ) = record(
        apiUrl, "appletClose", timestamp,
        mapOf("appId" to appletId, "appVersion" to appletVersion, "sequence" to appletSequence, "isGray" to isGrayVersion,
            "frameworkVersion" to frameworkVersion, "groupId" to groupId, "duration" to closeTime - openTime, "path" to path)
    )

    fun recordShareAppMessage(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String?, timestamp: Long
    ) = record(
        apiUrl, "shareAppMessage", timestamp,
        mapOf("appId" to appletId, "appVersion" to appletVersion, "sequence" to appletSequence, "isGray" to isGrayVersion,
            "frameworkVersion" to frameworkVersion, "groupId" to groupId)
    )

    private fun record(apiUrl: String?, type: String, timestamp: Long, payload: Map<String, Any?>) {
        val app: Application = FinAppClient.application ?: FinAppEnv.application ?: return
        if (apiUrl.isNullOrEmpty()) return
        StoreManager.getInstance(app).getServerStore(apiUrl)
            .appendEvent(ReportEvent(UUID.randomUUID().toString(), type, gSon.toJson(payload), timestamp))
    }
}
