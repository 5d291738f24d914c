/*
 * Forwards applet lifecycle, page, crash, monitoring and custom-data events from a running applet
 * to a host-side channel. Every report method follows the same path. It looks up the applet's
 * FinAppHomeActivity by id and reads finAppInfo from its appService. It drops the event unless an
 * app id can be resolved, the app type is "release" and the store config is not offline. Surviving
 * events go through execHostChannel under a fixed label, with empty caller strings and negative
 * sequences filled from finAppInfo. The reporter keeps no state of its own: each call reads the
 * activity and app info again, so calls need no particular order.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.StringUtils

class AppletEventReporter : EventReporter {

    override fun <T : EventRecorder2.EventPayload2> setEventListener(listener: T?) {
    }

    /**
     * Reports the applet-show event and is the template the other report methods repeat: resolve
     * the activity, check the gates, then forward through execHostChannel. The caller's entryType
     * is passed through as the last argument with no change.
     */
    override fun reportAppletShow(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        timestamp: Long,
        entryType: Int
    ) {
        // Reporting needs an activity that getAppletActivity returns for this id. A null result
        // ends the call silently, and the event is neither queued nor logged.
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        // Kotlin's ifBlank switches to the id stored in finAppInfo only when the caller's appId is
        // empty or whitespace. The activity lookup above still used the caller's raw value.
        val curAppId = appId.ifBlank { appInfo.appId }
        // This second check also covers a null or blank fallback, so no event is forwarded without
        // an app id.
        if (curAppId.isNullOrBlank()) {
            return
        }
        // Both gates must pass. appType has to equal exactly "release", so "Release" or any other
        // string is dropped, and no event is forwarded while the store config reports offline.
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        // The host call runs inside the block handed to execHostChannel under the label
        // "recordAppletShowEvent". `it` is whatever receiver execHostChannel supplies, and
        // execHostChannel decides when the block runs.
        appletInst.appService.execHostChannel("recordAppletShowEvent") {
            try {
                // Each identity string goes to defaultIfEmpty with a fallback from finAppInfo, and
                // a null fallback is first turned into "". A negative versionSeq is replaced by
                // appInfo.sequence: -1 becomes the stored sequence, while 0 and 7 are sent as
                // given.
                it.recordAppletShowEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    timestamp,
                    entryType
                )
            } catch (t: Exception) {
                // Only Exception is caught. The stack trace goes to standard error, the event is
                // lost, and the exception does not reach the caller of the report method.
                t.printStackTrace()
            }
            // The block yields null after both a successful call and a caught failure.
            null
        }
    }

    override fun saveEvents(key: String, eventList: MutableList<out ReportEvent>) {
    }

    /**
     * Launch counterpart of the show report, sent under "recordAppletLaunchEvent". timestamp is
     * forwarded with no defaulting or range check, so a zero or negative value reaches the host
     * unchanged.
     */
    override fun reportAppletLaunch(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        timestamp: Long,
        entryType: Int
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        // Worked case: appId "" with appInfo.appId "app-1" gives curAppId "app-1". appId " x " is
        // not blank, so it is kept as is, spaces included.
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletLaunchEvent") {
            try {
                // The sequence test is strictly less than zero. versionSeq -5 is replaced by
                // appInfo.sequence, while 0 is sent as 0.
                it.recordAppletLaunchEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    timestamp,
                    appInfo.from
                )
            } catch (t: Exception) {
                // Throwables that are not Exceptions, such as an OutOfMemoryError, are not caught
                // here and propagate out of the block.
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Click event, sent through recordAppletClickEvent under the label "recordElementClickEvent".
     * It carries no path or page id, only the common identity fields and timestamp.
     */
    override fun reportElementClick(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        // The != comparison is structural equality on strings, so an appType that differs only in
        // letter case still fails the gate.
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordElementClickEvent") {
            try {
                it.recordAppletClickEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Hide event. duration, timestamp and path are forwarded verbatim after the common fields.
     * duration is not checked, so 0 or a negative span reaches the host as given.
     */
    override fun reportAppletHide(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        duration: Long,
        timestamp: Long,
        path: String
    ) {
        // The activity is fetched on every call. If getAppletActivity no longer returns one for
        // this id when the hide is reported, the event stops here.
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletHideEvent") {
            try {
                it.recordAppletHideEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    duration,
                    timestamp,
                    path
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Page-show event. path and pageId go out exactly as received, so an empty path is sent empty,
     * unlike the identity strings before them, which get defaultIfEmpty fallbacks.
     */
    override fun reportPageShow(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        path: String,
        pageId: String,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        // Label and host method share the name recordPageShowEvent, which is what the stack trace
        // from the catch below will point into on failure.
        appletInst.appService.execHostChannel("recordPageShowEvent") {
            try {
                it.recordPageShowEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    path,
                    pageId,
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Start event with the largest payload: duration, path, timeToInteractive, query and scene
     * follow the common fields in that order. duration and timeToInteractive are both Long, and
     * path, query and scene are all Strings. Swapping same-typed arguments would still compile but
     * would send values in the wrong slots.
     */
    override fun reportAppletStart(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        duration: Long,
        path: String,
        timeToInteractive: Long,
        query: String,
        scene: String
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletStartEvent") {
            try {
                // The order here must track recordAppletStartEvent's parameter list one for one,
                // because no named arguments guard it.
                it.recordAppletStartEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    duration,
                    path,
                    timeToInteractive,
                    query,
                    scene
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Page-hide event. path, pageId, duration and timestamp pass through unchanged in that order.
     */
    override fun reportPageHide(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        path: String,
        pageId: String,
        duration: Long,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        // Returning here means neither the host channel nor the catch block runs, so a gated-out
        // event leaves no trace at all.
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordPageHideEvent") {
            try {
                it.recordPageHideEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    path,
                    pageId,
                    duration,
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Start-failure event. exception is a caller-supplied string sent verbatim, followed by
     * timestamp. Because of the release gate, start failures of apps whose type is not "release"
     * are not reported through this method.
     */
    override fun reportAppletStartFail(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        exception: String,
        timestamp: Long
    ) {
        // The failure can only be reported while an activity is still returned for the id. If
        // startup failed before one was registered, the report ends here.
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletStartFailEvent") {
            try {
                it.recordAppletStartFailEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    exception,
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Sandbox-crash event carrying path and timestamp. It depends on the same activity lookup and
     * gates as every other report, so it is forwarded only while an activity is returned for the
     * id and the app passes both gates.
     */
    override fun reportSandboxCrash(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        path: String,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordSandboxCrashEvent") {
            try {
                it.recordSandboxCrashEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    path,
                    timestamp
                )
            } catch (t: Exception) {
                // A failure while reporting the crash is only printed. No second attempt is made.
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Close event. duration, timestamp, triggerType and path follow the common fields. The first
     * three are all Long, so their order must match recordAppletCloseEvent exactly. triggerType is
     * passed through without interpretation.
     */
    override fun reportAppletClose(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        duration: Long,
        timestamp: Long,
        triggerType: Long,
        path: String
    ) {
        // If the close is reported after the activity can no longer be looked up, the event is
        // dropped here.
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletCloseEvent") {
            try {
                it.recordAppletCloseEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    duration,
                    timestamp,
                    triggerType,
                    path
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Share event with only the common fields and timestamp, the same argument shape as the click
     * report.
     */
    override fun reportAppletShare(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAppletShareEvent") {
            try {
                it.recordAppletShareEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Page-load event with the same parameters and argument order as the page-hide report (path,
     * pageId, duration, timestamp). It differs only in the channel label and the host method
     * called.
     */
    override fun reportPageLoad(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        path: String,
        pageId: String,
        duration: Long,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordPageLoadEvent") {
            try {
                it.recordPageLoadEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    path,
                    pageId,
                    duration,
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Access-exception event. path, exception and timestamp are forwarded. path and exception are
     * both Strings, so their order in the call must match recordAccessExceptionEvent.
     */
    override fun reportAccessException(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        path: String,
        exception: String,
        timestamp: Long
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordAccessExceptionEvent") {
            try {
                it.recordAccessExceptionEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    path,
                    exception,
                    timestamp
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * APM monitor sample. tag, value, timestamp and valueType pass through verbatim. value is a
     * String, so any number arrives already formatted by the caller, and valueType travels
     * alongside it without being read here.
     */
    override fun reportApmMonitor(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        tag: String,
        value: String,
        timestamp: Long,
        valueType: String
    ) {
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordApmMonitorEvent") {
            try {
                it.recordApmMonitorEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    tag,
                    value,
                    timestamp,
                    valueType
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    /**
     * Custom-data event. params is a single String forwarded untouched after timestamp, so this
     * class neither parses nor checks any structure inside it.
     */
    override fun reportCustomData(
        appId: String,
        appVersion: String,
        versionSeq: Int,
        grayVersion: Boolean,
        finUserId: String,
        groupId: String,
        finStoreName: String,
        timestamp: Long,
        params: String
    ) {
        // Custom data follows the same lookup and gating as the built-in events, so it is only
        // forwarded for release apps whose store config is not offline.
        val appletInst = (FinAppEnv.getAppletActivity(appId) as FinAppHomeActivity?) ?: return
        val appInfo = appletInst.appService.finAppInfo
        val curAppId = appId.ifBlank { appInfo.appId }
        if (curAppId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        appletInst.appService.execHostChannel("recordCustomDataEvent") {
            try {
                it.recordCustomDataEvent(
                    curAppId,
                    StringUtils.defaultIfEmpty(appVersion, appInfo.appVersion ?: ""),
                    if (versionSeq < 0) appInfo.sequence else versionSeq,
                    appInfo.isGrayVersion,
                    StringUtils.defaultIfEmpty(finUserId, appInfo.frameworkVersion ?: ""),
                    StringUtils.defaultIfEmpty(groupId, appInfo.groupId ?: ""),
                    StringUtils.defaultIfEmpty(finStoreName, appInfo.finStoreConfig?.apiServer ?: ""),
                    timestamp,
                    params
                )
            } catch (t: Exception) {
                t.printStackTrace()
            }
            null
        }
    }

    override fun queryEvents(limit: String, limitValue: Int): MutableList<ReportEvent>? {
        return null
    }

    companion object

}
