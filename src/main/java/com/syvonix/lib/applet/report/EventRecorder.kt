/*
 * Turns applet lifecycle, page, click, share, APM and custom notifications into typed report
 * events, enriches them and passes them to registered callbacks for storage. Each on* method
 * builds an Event from the shared identity fields plus a payload for its kind, then hands it to
 * recordEvent. recordEvent drops events from applets whose store config is offline. It fills in
 * origin, user token and network type, converts the event to a ReportEvent, and runs the first
 * accepting callback through filterEvent and then confirmEvent. Only a false confirmation stores
 * the event in the per-server store and notifies every callback. queryEvents and saveEvents read
 * and write that same store, keyed by API URL.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils2
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ElementClickEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageLoadEvent
import com.syvonix.lib.applet.modules.report.model.PageLoadEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.google.gson.JsonObject
import java.util.Locale

class EventRecorder : EventRecorder2 {

    /**
     * Contract used by recordEvent: acceptsEvent selects the handling callback, filterEvent
     * decides whether to go on, and a false result from confirmEvent leads to local storage.
     * saveEvent is then called on every registered callback, not only the one that accepted.
     */
    interface RecordCallback : EventRecorder2.EventPayload2 {

        fun saveEvent(event: ReportEvent)

        fun confirmEvent(event: ReportEvent, onResult: (Boolean) -> Unit)

        fun filterEvent(event: ReportEvent, onResult: (Boolean) -> Unit)

        fun acceptsEvent(event: ReportEvent): Boolean

    }

    /**
     * mutableSetOf keeps insertion order, so the earliest registered callback that accepts an
     * event is the one recordEvent uses. Adding the same instance twice keeps a single entry.
     */
    private val callbacks: MutableSet<RecordCallback> by lazy { mutableSetOf<RecordCallback>() }

    /**
     * Callbacks that are not RecordCallback are ignored without error, so they never see any
     * event.
     */
    override fun <T : EventRecorder2.EventPayload2> addCallback(callback: T) {
        if (callback is RecordCallback) {
            callbacks.add(callback)
        }
    }

    override fun onUnusedEvent(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        pagePath: String,
        timestamp: Long
    ) {
        // do nothing
    }

    override fun onAppletShow(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long, from: Int
    ) {
        // The from value set here can be replaced in enrichEvent when running-applet info for this
        // applet id is found.
        recordEvent(
            AppletShowEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                EventPayload()
            ).also { it.from = from }
        )

    }

    override fun onAppletLaunch(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long, from: Int
    ) {
        recordEvent(
            AppletLaunchEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                EventPayload()
            ).also { it.from = from }
        )
    }

    override fun onElementClick(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long
    ) {
        // Carries no click-specific data; the empty EventPayload only gains net_name during
        // enrichment.
        recordEvent(
            ElementClickEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                EventPayload()
            )
        )
    }

    override fun onAppletHide(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long,
        duration: Long,
        pagePath: String
    ) {
        // The payload takes pagePath before duration, the reverse of the parameter order.
        recordEvent(
            AppletHideEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                AppletHideEventPayload(pagePath, duration)
            )
        )
    }

    override fun onPageShow(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        pagePath: String,
        query: String,
        timestamp: Long
    ) {
        recordEvent(
            PageShowEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                PageShowEventPayload(pagePath, query)
            )
        )
    }

    override fun onAppletStart(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        costMs: Long,
        startWay: String,
        timestamp: Long,
        path: String,
        query: String
    ) {
        // The payload is built in the order startWay, costMs, path, query, which differs from the
        // parameter order.
        recordEvent(
            AppletStartEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                AppletStartEventPayload(startWay, costMs, path, query)
            )
        )
    }

    override fun onPageHide(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        pagePath: String,
        query: String,
        timestamp: Long,
        duration: Long
    ) {
        recordEvent(
            PageHideEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                PageHideEventPayload(pagePath, duration, query)
            )
        )
    }

    override fun onAppletStartFail(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        reason: String,
        timestamp: Long
    ) {
        recordEvent(
            AppletStartFailEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                AppletStartFailEventPayload(reason)
            )
        )
    }

    override fun onAppletClose(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long,
        duration: Long,
        launchTime: Long,
        reason: String
    ) {
        // The payload order is launchTime, duration, reason.
        recordEvent(
            AppletCloseEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                AppletCloseEventPayload(launchTime, duration, reason)
            )
        )
    }

    override fun onAppletShare(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long
    ) {
        recordEvent(
            AppletShareEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                EventPayload()
            )
        )
    }

    override fun onPageLoad(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        pagePath: String,
        query: String,
        timestamp: Long,
        duration: Long
    ) {
        recordEvent(
            PageLoadEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                PageLoadEventPayload(pagePath, duration, query)
            )
        )
    }

    override fun onAccessException(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        pagePath: String,
        message: String,
        timestamp: Long
    ) {
        recordEvent(
            AccessExceptionEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                AccessExceptionEventPayload(pagePath, message)
            )
        )
    }

    override fun onApmMonitor(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        name: String,
        subName: String,
        timestamp: Long,
        payload: String
    ) {
        // The payload text is parsed before anything is recorded, so text that Gson cannot parse
        // as a JSON object throws here and no event is stored.
        val jsonPayload: JsonObject = gSon.fromJson(payload, JsonObject::class.java)
        recordEvent(
            ApmMonitorEvent(
                name,
                subName,
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                jsonPayload
            )
        )
    }

    override fun onAppletCustom(
        appId: String,
        appletId: String,
        appletType: Int,
        isDebug: Boolean,
        appletVersion: String,
        userId: String,
        sessionId: String,
        timestamp: Long, customData: String
    ) {
        // The custom data is parsed to a JsonObject and attached next to an empty EventPayload, so
        // net_name can still be filled in later.
        val event = gSon.fromJson(customData, JsonObject::class.java).let {
            AppletCustomEvent(
                timestamp,
                appId,
                appletId,
                appletType,
                isDebug,
                appletVersion,
                userId,
                sessionId,
                EventPayload(),
                it
            )
        }
        recordEvent(event)
    }

    /**
     * The steps are: skip offline applets, enrich, then convert. Enriching before toReportEvent
     * makes sure the converted event and the log line both carry from, the user token and
     * net_name.
     */
    private fun <Payload> recordEvent(event: Event<Payload>) {
        // events of applets running in offline mode are not recorded
        if (isAppletOffline(event)) return
        enrichEvent(event)

        FLog.d(TAG, "record $event")

        // With no callbacks registered the event is dropped, not stored locally.
        if (callbacks.isEmpty()) {
            FLog.d(TAG, "record callbacks is empty")
            return
        }
        val reportEvent = event.toReportEvent()
        // Only the first callback whose acceptsEvent returns true handles the event. If none
        // accepts, callback is null and nothing happens.
        val callback = callbacks.firstOrNull { it.acceptsEvent(reportEvent) }
        // A false allow drops the event. Both steps report through lambdas, so storage may happen
        // after recordEvent has returned.
        callback?.filterEvent(reportEvent) { allow ->
            if (allow) {
                // Only a false result reaches recordReportEvent. A true result ends here without
                // local storage.
                callback.confirmEvent(reportEvent) { result ->
                    if (!result) {
                        recordReportEvent(reportEvent)
                    }
                }
            }
        }
    }

    /**
     * Only a FinAppHomeActivity exposes the store config. For any other activity or none, the
     * event counts as online and is recorded.
     */
    private fun <Payload> isAppletOffline(event: Event<Payload>): Boolean {
        val activity = FinAppEnv.getAppletActivity(event.applet_id)
        return if (activity is FinAppHomeActivity)
            activity.getFinAppContext().finAppInfo.finStoreConfig.isOffline
        else
            false
    }

    /**
     * Inserts into the store for the event's own apiUrl, then calls saveEvent on all callbacks,
     * including ones that did not accept the event.
     */
    private fun recordReportEvent(reportEvent: ReportEvent) {
        FLog.d(TAG, "recordReportEvent : $reportEvent")
        databaseManager.getServerStore(reportEvent.apiUrl).insert(reportEvent)
        for (callback in callbacks) {
            callback.saveEvent(reportEvent)
        }
    }

    /**
     * The user id comes from the global config, not from the event. When that id is null or empty,
     * the userId passed to the on* method stays as it is.
     */
    private fun <Payload> enrichEvent(event: Event<Payload>) {
        val appletId = event.applet_id
        if (appletId.isNotEmpty()) {
            FinAppClient.appletApiManager
                .getAppletInfoFromRunning(appletId)
                ?.let { event.from = it.from }
        }

        val userId = FinAppClient.finAppConfig?.userId
        if (!userId.isNullOrEmpty()) {
            // Replaces the caller-supplied userId with a token generated from the configured id.
            event.userId = FinAppClient.appletApiManager.generateTokenWithOriginText(userId)
        }

        val payload = event.payload
        if (payload is EventPayload) {
            // Only payloads that are EventPayload get net_name. A null network type leaves
            // net_name unchanged. The value is lowercased with the default locale. A null
            // application throws here.
            NetworkUtils2.getNetworkType(FinAppClient.application!!)
                ?.lowercase(Locale.getDefault())
                ?.let { payload.net_name = it }
        }
    }

    /**
     * Returns at most count events in the order queryAll gives them, or null when queryAll returns
     * null. For example, 150 stored events with count 100 gives the first 100. A negative count
     * makes take throw IllegalArgumentException.
     */
    override fun queryEvents(apiUrl: String, count: Int): List<ReportEvent>? =
        databaseManager.getServerStore(apiUrl).queryAll()?.run {
            take(count)
        }

    /**
     * Writes events through the same per-URL store that queryEvents reads.
     */
    override fun saveEvents(apiUrl: String, events: List<ReportEvent>) {
        databaseManager.getServerStore(apiUrl).saveAll(events)
    }

    /**
     * Computed on each access rather than cached. It throws if FinAppClient.application is null.
     */
    private val databaseManager: StoreManager
        get() = StoreManager.getInstance(FinAppClient.application!!)

    companion object {
        private const val TAG = "EventRecorder"
    }
}
