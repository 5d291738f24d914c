package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.main.host.Host

/**
 * Where a load step reports its events: each is recorded with its time (and extras, such as a
 * package's size), and one that [updateState] marks moves the load's state on.
 */
class AppContext(private val host: Host) {

    class Record(val event: String, val timestamp: Long, val extra: Map<String, Any?>?)

    private val records = java.util.concurrent.CopyOnWriteArrayList<Record>()

    fun records(): List<Record> = records.toList()

    @JvmOverloads
    fun reportEvent(event: String, updateState: Boolean, extra: Map<String, Any?>? = null) {
        records.add(Record(event, System.currentTimeMillis(), extra))
        if (updateState) host.stateManager.onLoadEvent(event)
    }
}
