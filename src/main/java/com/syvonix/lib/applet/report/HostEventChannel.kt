/*
 * Mirrors EventReporter's fifteen report calls one for one as record…Event methods with identical
 * parameter lists, so a report can be relayed by copying its arguments in order. It has no
 * listener, save or query calls.
 */
package com.syvonix.lib.applet.report

/**
 * The host app's process as the applet process reports its events to it (AppletEventReporter, through
 * AppService.execHostChannel): each kind of event with the applet's version, build and store.
 */
interface HostEventChannel {
    /**
     * Show and launch share exactly the same signature, so passing one for the other still
     * compiles.
     */
    fun recordAppletShowEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int)
    fun recordAppletLaunchEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int)
    /**
     * EventReporter's reportElementClick corresponds to this Click method.
     */
    fun recordAppletClickEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long)
    /**
     * path comes last here, after duration and timestamp, while the page methods put path and
     * pageId first.
     */
    fun recordAppletHideEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, path: String)
    fun recordPageShowEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, timestamp: Long)
    /**
     * Takes no timestamp. duration and timeToInteractive are separate Longs with path between
     * them.
     */
    fun recordAppletStartEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, path: String, timeToInteractive: Long, query: String, scene: String)
    fun recordPageHideEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long)
    fun recordAppletStartFailEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, exception: String, timestamp: Long)
    fun recordSandboxCrashEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, timestamp: Long)
    /**
     * triggerType is a Long, followed by path as the last argument.
     */
    fun recordAppletCloseEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, triggerType: Long, path: String)
    fun recordAppletShareEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long)
    fun recordPageLoadEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long)
    fun recordAccessExceptionEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, exception: String, timestamp: Long)
    /**
     * value and valueType are strings, with timestamp between them.
     */
    fun recordApmMonitorEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, tag: String, value: String, timestamp: Long, valueType: String)
    /**
     * params is a single String, as in EventReporter.reportCustomData.
     */
    fun recordCustomDataEvent(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, params: String)
}
