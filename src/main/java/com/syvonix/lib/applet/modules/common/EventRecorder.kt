package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.StoreEventReporter
import java.util.UUID

/** The runtime's analytics events of applets (starts, closes, shares, page views), recorded for their stores until reported. */
@get:JvmName("eventRecorderInstance")
val eventRecorder: AppletEventRecorder by lazy { AppletEventRecorder() }

class AppletEventRecorder internal constructor() {

    /** The report's recorder; each store's uploader takes the events of its applets. */
    val recorder = EventRecorder()

    private val sessionId = UUID.randomUUID().toString()

    private val reporters = mutableMapOf<String, StoreEventReporter>()

    /** The store's uploader joins the recorder once; a new set-up of the SDK hands it the new store. */
    @Synchronized
    fun addStore(application: Application, finStore: FinStore) {
        reporters[finStore.finStoreConfig.apiServer]?.rebind(application, finStore)
            ?: StoreEventReporter(application, finStore, recorder).also {
                reporters[finStore.finStoreConfig.apiServer] = it
                recorder.addCallback(it)
            }
    }

    private fun appId(apiUrl: String?) =
        FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { it.apiServer == apiUrl }?.sdkKey.orEmpty()

    /** A start that failed before the applet opened, with why. */
    fun recordStartApplet(
        appletId: String?, appletVersion: String?, appletSequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String?, groupId: String?, apiUrl: String?, desc: String?, timestamp: Long
    ) = recorder.onAppletStartFail(appId(apiUrl), appletId.orEmpty(), 0, false, appletVersion.orEmpty(), "", sessionId, desc.orEmpty(), timestamp)

    /** The applet opened its first page [path], [costMs] after its start. */
    fun recordAppletStart(appletId: String, appletVersion: String, apiUrl: String, costMs: Long, startWay: String, path: String, query: String, timestamp: Long) =
        recorder.onAppletStart(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, costMs, startWay, timestamp, path, query)

    fun recordAppletClose(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, timestamp: Long, openTime: Long, closeTime: Long, path: String
    ) = recorder.onAppletClose(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, timestamp, closeTime - openTime, openTime, path)

    fun recordPageShowEvent(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, pageId: String, path: String, timestamp: Long
    ) = recorder.onPageShow(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, path, "", timestamp)

    fun recordPageHideEvent(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, pageId: String, path: String, timestamp: Long, duration: Long
    ) = recorder.onPageHide(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, path, "", timestamp, duration)

    fun recordShareAppMessage(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String?, timestamp: Long
    ) = recorder.onAppletShare(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, timestamp)
}
