/*
 * Keeps one recorder per process, reached through the lazy eventRecorder, that turns the runtime's
 * applet events into calls on a shared EventRecorder. Each record method first asks viaHost
 * whether it runs in an applet process whose home activity has an app service. If so, the event
 * goes through AppletEventReporter; otherwise it goes straight to the recorder, keyed by the
 * store's sdkKey. hostChannel receives events forwarded the other way and always writes to the
 * recorder. Store uploaders join the recorder as callbacks only through addStore.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.report.AppletEventReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.HostEventChannel
import com.syvonix.lib.applet.report.StoreEventReporter
import java.util.UUID

/** The runtime's analytics events of applets (starts, closes, shares, page views), recorded for their stores until reported. */
@get:JvmName("eventRecorderInstance")
val eventRecorder: AppletEventRecorder by lazy { AppletEventRecorder() }

/**
 * The internal constructor leaves eventRecorder as the only instance outside this module, so the
 * reporter map and sessionId are shared by every caller in the process.
 */
class AppletEventRecorder internal constructor() {

    /** The report's recorder; each store's uploader takes the events of its applets. */
    val recorder = EventRecorder()

    /**
     * Generated once per instance, so every event recorded locally in this process carries the
     * same session id; host-routed calls don't pass it.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Keyed by the store's apiServer, so two store configs with the same server share one
     * uploader; access goes through the synchronized addStore.
     */
    private val reporters = mutableMapOf<String, StoreEventReporter>()

    /** The store's uploader joins the recorder once; a new set-up of the SDK hands it the new store. */
    @Synchronized
    fun addStore(application: Application, finStore: FinStore) {
        // An uploader already mapped for this server is rebound to the new application and store
        // rather than being registered with the recorder a second time.
        reporters[finStore.finStoreConfig.apiServer]?.rebind(application, finStore)
            ?: StoreEventReporter(application, finStore, recorder).also {
                // This branch runs when no uploader is mapped for the server or rebind yields
                // null; the new uploader is stored first, then added as a recorder callback.
                reporters[finStore.finStoreConfig.apiServer] = it
                recorder.addCallback(it)
            }
    }

    /**
     * Returns the sdkKey of the first configured store whose apiServer equals apiUrl, or an empty
     * string when the config, the store list or a match is missing.
     */
    private fun appId(apiUrl: String?) =
        FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { it.apiServer == apiUrl }?.sdkKey.orEmpty()

    /** A start that failed before the applet opened, with why. */
    fun recordStartApplet(
        appletId: String?, appletVersion: String?, appletSequence: Int, isGrayVersion: Boolean,
        frameworkVersion: String?, groupId: String?, apiUrl: String?, desc: String?, timestamp: Long
    ) = if (viaHost(appletId.orEmpty())) reporter.reportAppletStartFail(appletId.orEmpty(), appletVersion.orEmpty(), appletSequence, isGrayVersion, frameworkVersion.orEmpty(), groupId.orEmpty(), apiUrl.orEmpty(), desc.orEmpty(), timestamp)
    else recorder.onAppletStartFail(appId(apiUrl), appletId.orEmpty(), 0, false, appletVersion.orEmpty(), "", sessionId, desc.orEmpty(), timestamp)

    /** The applet opened its first page [path], [costMs] after its start. */
    fun recordAppletStart(appletId: String, appletVersion: String, apiUrl: String, costMs: Long, startWay: String, path: String, query: String, timestamp: Long) =
        if (viaHost(appletId)) reporter.reportAppletStart(appletId, appletVersion, -1, false, "", "", apiUrl, costMs, path, 0, query, startWay)
        else recorder.onAppletStart(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, costMs, startWay, timestamp, path, query)

    /**
     * Duration is closeTime minus openTime: an open at 1000 and a close at 4500 report 3500.
     * Locally, sequence, gray flag and framework version become 0, false and an empty string, and
     * groupId is dropped.
     */
    fun recordAppletClose(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, timestamp: Long, openTime: Long, closeTime: Long, path: String
    ) = if (viaHost(appletId)) reporter.reportAppletClose(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, groupId, apiUrl, closeTime - openTime, timestamp, 0, path)
    else recorder.onAppletClose(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, timestamp, closeTime - openTime, openTime, path)

    /**
     * pageId reaches only the host route; the local call passes an empty string in its place.
     */
    fun recordPageShowEvent(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, pageId: String, path: String, timestamp: Long
    ) = if (viaHost(appletId)) reporter.reportPageShow(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, groupId, apiUrl, path, pageId, timestamp)
    else recorder.onPageShow(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, path, "", timestamp)

    /**
     * Same split as page show, with duration added; the host route takes duration before
     * timestamp, the local call after it.
     */
    fun recordPageHideEvent(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String, pageId: String, path: String, timestamp: Long, duration: Long
    ) = if (viaHost(appletId)) reporter.reportPageHide(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, groupId, apiUrl, path, pageId, duration, timestamp)
    else recorder.onPageHide(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, path, "", timestamp, duration)

    /**
     * apiUrl may be null here: the host route sends an empty string, and appId(null) gives an
     * empty key unless a configured store's apiServer is also null.
     */
    fun recordShareAppMessage(
        appletId: String, appletVersion: String, appletSequence: Int, isGrayVersion: Boolean, frameworkVersion: String,
        groupId: String, apiUrl: String?, timestamp: Long
    ) = if (viaHost(appletId)) reporter.reportAppletShare(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, groupId, apiUrl.orEmpty(), timestamp)
    else recorder.onAppletShare(appId(apiUrl), appletId, 0, false, appletVersion, "", sessionId, timestamp)

    /**
     * Treats the sender's finStoreName as an apiServer when looking up the sdkKey, so a name that
     * equals no configured apiServer gives an empty key.
     */
    private fun key(apiUrl: String) = appId(apiUrl)

    /** The host app's side of the applets' reports (AppletEventReporter's channel): each event goes to the recorder. */
    val hostChannel: HostEventChannel = object : HostEventChannel {
        // Each override drops versionSeq, grayVersion, finUserId and groupId, passing 0, false and
        // an empty string instead, and stamps this process's sessionId.
        override fun recordAppletShowEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int) =
            recorder.onAppletShow(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp, entryType)
        override fun recordAppletLaunchEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int) =
            recorder.onAppletLaunch(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp, entryType)
        override fun recordAppletClickEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long) =
            recorder.onElementClick(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp)
        override fun recordAppletHideEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, path: String) =
            recorder.onAppletHide(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp, duration, path)
        override fun recordPageShowEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, timestamp: Long) =
            recorder.onPageShow(key(finStoreName), appId, 0, false, appVersion, "", sessionId, path, "", timestamp)
        // The timestamp is taken on receipt with System.currentTimeMillis(), timeToInteractive is
        // not passed on, and scene is passed where the start way goes.
        override fun recordAppletStartEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, path: String, timeToInteractive: Long, query: String, scene: String) =
            recorder.onAppletStart(key(finStoreName), appId, 0, false, appVersion, "", sessionId, duration, scene, System.currentTimeMillis(), path, query)
        override fun recordPageHideEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long) =
            recorder.onPageHide(key(finStoreName), appId, 0, false, appVersion, "", sessionId, path, "", timestamp, duration)
        override fun recordAppletStartFailEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, exception: String, timestamp: Long) =
            recorder.onAppletStartFail(key(finStoreName), appId, 0, false, appVersion, "", sessionId, exception, timestamp)
        // Sandbox crashes are recorded through onUnusedEvent with only the path and timestamp.
        override fun recordSandboxCrashEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, timestamp: Long) =
            recorder.onUnusedEvent(key(finStoreName), appId, 0, false, appVersion, "", sessionId, path, timestamp)
        // The open time is rebuilt as timestamp minus duration, so a timestamp of 10000 with a
        // duration of 3000 gives 7000; triggerType is not passed on.
        override fun recordAppletCloseEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, triggerType: Long, path: String) =
            recorder.onAppletClose(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp, duration, timestamp - duration, path)
        override fun recordAppletShareEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long) =
            recorder.onAppletShare(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp)
        // pageId is replaced by an empty string, as in the page show and hide events.
        override fun recordPageLoadEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long) =
            recorder.onPageLoad(key(finStoreName), appId, 0, false, appVersion, "", sessionId, path, "", timestamp, duration)
        override fun recordAccessExceptionEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, exception: String, timestamp: Long) =
            recorder.onAccessException(key(finStoreName), appId, 0, false, appVersion, "", sessionId, path, exception, timestamp)
        // The recorder takes tag, valueType, timestamp and value in that order, so the arguments
        // are reordered rather than passed straight through.
        override fun recordApmMonitorEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, tag: String, value: String, timestamp: Long, valueType: String) =
            recorder.onApmMonitor(key(finStoreName), appId, 0, false, appVersion, "", sessionId, tag, valueType, timestamp, value)
        override fun recordCustomDataEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, params: String) =
            recorder.onAppletCustom(key(finStoreName), appId, 0, false, appVersion, "", sessionId, timestamp, params)
    }

    /** Reports of the applet process, where the applet's service runs: they go to the host app's process. */
    private val reporter by lazy { AppletEventReporter() }

    /**
     * The check short-circuits, so the activity lookup happens only in an applet process. The host
     * route also needs that applet's activity to be a FinAppHomeActivity with a non-null
     * host.appService; any other case records locally. The lazy reporter is built on the first
     * host-routed event.
     */
    private fun viaHost(appletId: String) = FinAppEnv.isAppletProcess() &&
        (FinAppEnv.getAppletActivity(appletId) as? FinAppHomeActivity)?.host?.appService != null
}
