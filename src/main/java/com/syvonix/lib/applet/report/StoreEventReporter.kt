package com.syvonix.lib.applet.report

import android.app.Application
import com.google.gson.JsonParser
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.http.client.ApiCallback
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiResponse

/**
 * A store's side of the recorder: it takes the events of the store's applets whose kind the
 * store's report config names, keeps them, and uploads the kept ones to the store's server once
 * there are as many as the config's count (or they are as large as its size, or its interval
 * passed since the last upload); the uploaded ones are then dropped.
 */
class StoreEventReporter(
    application: Application,
    private var finStore: FinStore,
    private val recorder: EventRecorder2
) : EventRecorder.RecordCallback {

    private var configManager = ReportConfigManager(application, finStore)

    /** The SDK was set up anew: the store's config and report settings are the new set-up's. */
    fun rebind(application: Application, finStore: FinStore) {
        this.finStore = finStore
        configManager = ReportConfigManager(application, finStore)
    }
    private val apiUrl get() = finStore.finStoreConfig.apiServer
    @Volatile
    private var lastReportTime = System.currentTimeMillis()
    @Volatile
    private var uploading = false

    private fun withConfig(action: (ReportConfigCache) -> Unit) =
        configManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onReportConfigReady(reportConfigCache: ReportConfigCache) = action(reportConfigCache)
        })

    override fun acceptsEvent(event: ReportEvent) = event.apiUrl == apiUrl

    override fun filterEvent(event: ReportEvent, onResult: (Boolean) -> Unit) =
        withConfig { onResult(it.reportable && event.type in it.reportMsgTypes) }

    /** Events aren't sent one by one: each is kept for the next upload. */
    override fun confirmEvent(event: ReportEvent, onResult: (Boolean) -> Unit) = onResult(false)

    override fun saveEvent(event: ReportEvent) {
        if (event.apiUrl == apiUrl) check()
    }

    /** Uploads the kept events once the config's count, size or interval is reached. */
    private fun check() {
        withConfig { config ->
            val events = recorder.queryEvents(apiUrl, Int.MAX_VALUE).orEmpty()
            val size = events.sumOf { it.payload?.length ?: 0 }
            if (events.size >= config.reportCountThreshold || size >= config.reportMsgSizeThreshold ||
                System.currentTimeMillis() - lastReportTime >= config.reportInterval
            ) upload(events)
        }
    }

    @Synchronized
    private fun upload(events: List<ReportEvent>) {
        if (uploading || events.isEmpty()) return
        uploading = true
        val body = events.map {
            mapOf("id" to it.id, "type" to it.type, "timestamp" to it.timestamp, "event" to JsonParser.parseString(it.payload ?: "{}"))
        }
        ApiServiceFactory.getApiService().reportEvents(gSon.toJson(finStore.finStoreConfig), body)
            .enqueue(object : ApiCallback<ApiResponse<Any>> {
                override fun onResponse(call: ApiCall<ApiResponse<Any>>, response: ApiResult<ApiResponse<Any>>) {
                    if (response.isSuccessful) {
                        val sent = events.map { it.id }.toSet()
                        val stored = recorder.queryEvents(apiUrl, Int.MAX_VALUE)
                        val kept = stored?.filter { it.id !in sent }.orEmpty()
                        // A store whose events were cleared meanwhile (its applets removed) stays gone.
                        if (stored != null) recorder.saveEvents(apiUrl, kept)
                        lastReportTime = System.currentTimeMillis()
                        uploading = false
                        // Events recorded while this upload ran go up as the config says.
                        if (kept.isNotEmpty()) check()
                    } else {
                        FLog.e(TAG, "report to $apiUrl failed: $response")
                        uploading = false
                    }
                }

                override fun onFailure(call: ApiCall<ApiResponse<Any>>, t: Throwable) {
                    FLog.e(TAG, "report to $apiUrl failed: $t")
                    uploading = false
                }
            })
    }

    private companion object {
        const val TAG = "StoreEventReporter"
    }
}
