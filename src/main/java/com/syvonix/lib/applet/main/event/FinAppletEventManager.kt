package com.syvonix.lib.applet.main.event

import java.util.concurrent.CopyOnWriteArrayList

/** The events of applets' loads (and of their sub-packages'), each with its time, in order. */
class FinAppletEventManager {

    class Record(val appId: String, val packageName: String?, val event: String, val timestamp: Long)

    private val records = CopyOnWriteArrayList<Record>()

    /** Each event also goes to the load's step timer (its costs in the log). */
    private val reporters = listOf<AppletEventReporter>(PerformanceReporter())

    fun records(appId: String): List<Record> = records.filter { it.appId == appId }

    fun recordEvent(appId: String, event: String, timestamp: Long) {
        records.add(Record(appId, null, event, timestamp))
        reporters.forEach { it.reportEvent(appId, event, timestamp) }
    }

    fun recordPackageEvent(appId: String, packageName: String, event: String, timestamp: Long) {
        records.add(Record(appId, packageName, event, timestamp))
        reporters.forEach { it.reportEventWithExtra(appId, packageName, event, timestamp) }
    }
}
