/*
 * Declares the recorder's hooks, one method per event kind. Each takes the same seven leading
 * arguments: app, applet, applet type, debug flag, version, user and session. Those are followed
 * by that kind's own fields. addCallback accepts a receiver of any EventPayload2 subtype.
 * queryEvents and saveEvents read and write the events kept for each server URL, which is how
 * StoreEventReporter uses them.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/** The runtime's analytics hooks: each applet event comes in by its kind, and the stored events of a server go out. */
interface EventRecorder2 {

    /** What gets the recorded events (a store's uploader). */
    interface EventPayload2

    fun <T : EventPayload2> addCallback(callback: T)

    fun onUnusedEvent(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, pagePath: String, timestamp: Long)

    /**
     * Argument order differs by kind. Here timestamp comes before from, while onPageShow puts
     * pagePath and query before timestamp, so positional calls must follow each signature.
     */
    fun onAppletShow(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long, from: Int)

    fun onAppletLaunch(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long, from: Int)

    fun onElementClick(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long)

    /**
     * duration comes before pagePath here, but comes last in onPageHide and onPageLoad.
     */
    fun onAppletHide(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long, duration: Long, pagePath: String)

    fun onPageShow(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, pagePath: String, query: String, timestamp: Long)

    /**
     * The only hook that takes a start cost in milliseconds and a startWay. Its timestamp sits
     * between those and path.
     */
    fun onAppletStart(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, costMs: Long, startWay: String, timestamp: Long, path: String, query: String)

    fun onPageHide(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, pagePath: String, query: String, timestamp: Long, duration: Long)

    fun onAppletStartFail(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, reason: String, timestamp: Long)

    /**
     * Carries both duration and launchTime as Longs before a String reason, which EventReporter's
     * close call replaces with a Long triggerType.
     */
    fun onAppletClose(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long, duration: Long, launchTime: Long, reason: String)

    fun onAppletShare(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long)

    fun onPageLoad(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, pagePath: String, query: String, timestamp: Long, duration: Long)

    fun onAccessException(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, pagePath: String, message: String, timestamp: Long)

    fun onApmMonitor(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, name: String, subName: String, timestamp: Long, payload: String)

    fun onAppletCustom(appId: String, appletId: String, appletType: Int, isDebug: Boolean, appletVersion: String, userId: String, sessionId: String, timestamp: Long, customData: String)

    /**
     * StoreEventReporter passes Int.MAX_VALUE as count to get every event and treats null as a
     * server whose events were cleared. After an upload it hands saveEvents the stored events
     * minus the ones sent.
     */
    fun queryEvents(apiUrl: String, count: Int): List<ReportEvent>?

    fun saveEvents(apiUrl: String, events: List<ReportEvent>)
}
