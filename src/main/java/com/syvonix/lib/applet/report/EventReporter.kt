/*
 * Lists the applet side's report calls, one per event kind. Each is led by the applet's id,
 * version, version sequence, gray flag, user, group and store name, followed by the kind's own
 * fields. setEventListener takes a listener of any EventPayload2 subtype, or null. saveEvents and
 * queryEvents pass stored events under a key.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * The applet process's side of the event recording: each event of an applet, by its kind, goes to
 * the host app's process (AppletEventReporter); stored events are kept there, not here.
 */
interface EventReporter {

    /**
     * Accepts null as well as any EventPayload2 subtype.
     */
    fun <T : EventRecorder2.EventPayload2> setEventListener(listener: T?)

    fun reportAppletShow(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int)

    /**
     * Takes a list of any ReportEvent subtype, filed under key.
     */
    fun saveEvents(key: String, eventList: MutableList<out ReportEvent>)

    fun reportAppletLaunch(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, entryType: Int)

    fun reportElementClick(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long)

    fun reportAppletHide(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, path: String)

    fun reportPageShow(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, timestamp: Long)

    /**
     * Unlike the other report calls, this one takes no timestamp. duration, path and
     * timeToInteractive come before query and scene.
     */
    fun reportAppletStart(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, path: String, timeToInteractive: Long, query: String, scene: String)

    fun reportPageHide(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long)

    fun reportAppletStartFail(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, exception: String, timestamp: Long)

    /**
     * Has a counterpart in HostEventChannel.recordSandboxCrashEvent, but none among
     * EventRecorder2's hooks.
     */
    fun reportSandboxCrash(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, timestamp: Long)

    /**
     * triggerType is a Long here, where EventRecorder2.onAppletClose takes a String reason
     * together with launchTime.
     */
    fun reportAppletClose(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, duration: Long, timestamp: Long, triggerType: Long, path: String)

    fun reportAppletShare(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long)

    fun reportPageLoad(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, pageId: String, duration: Long, timestamp: Long)

    fun reportAccessException(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, path: String, exception: String, timestamp: Long)

    /**
     * tag, value and valueType are all strings, with timestamp placed between value and valueType.
     */
    fun reportApmMonitor(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, tag: String, value: String, timestamp: Long, valueType: String)

    fun reportCustomData(appId: String, appVersion: String, versionSeq: Int, grayVersion: Boolean, finUserId: String, groupId: String, finStoreName: String, timestamp: Long, params: String)

    /**
     * Returns a mutable list or null. limit is a String and limitValue an Int, and both are passed
     * through as given.
     */
    fun queryEvents(limit: String, limitValue: Int) : MutableList<ReportEvent>?
}
