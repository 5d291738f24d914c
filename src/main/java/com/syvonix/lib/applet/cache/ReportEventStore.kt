/*
 * Keeps ReportEvent records as an encoded line-per-event list under "/reportevent/<apiUrl>", with
 * each event keyed by its id. New events are appended as a line. eventCount follows the list size
 * as the list is saved, read or appended to.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

internal class ReportEventStore(
    context: Context,
    private val apiUrl: String
) : EntityListStore<ReportEvent>(context) {

    /**
     * Null means the size is unknown; saveAll and readList set it, and deleteByKey resets it to
     * null.
     */
    private var eventCount: Int? = null

    @Synchronized
    fun appendEvent(event: ReportEvent) {
        // Only a known count is incremented; a null count stays null until the next full read or
        // save.
        eventCount = eventCount?.plus(1)
        super.append2(event)
    }

    fun insert(event: ReportEvent) = appendEvent(event)

    fun queryAll(): List<ReportEvent>? = readAll()

    override fun getEntityKey(e: ReportEvent): String {
        return e.id
    }

    override fun getPathPrefix(): String {
        return "/reportevent/$apiUrl"
    }

    @Synchronized
    override fun deleteByKey(key: String) {
        eventCount = null
        super.deleteByKey(key)
    }

    @Synchronized
    override fun saveAll(list: List<ReportEvent>) {
        eventCount = list.size
        super.saveAll(list)
    }

    @Synchronized
    override fun readList(key: String): List<ReportEvent>? {
        // The count is taken after unreadable lines have been dropped.
        return super.readList(key).also {
            eventCount = it?.size
        }
    }

    override fun parseEntity(text: String): ReportEvent? {
        return try {
            gson.fromJson(text, ReportEvent::class.java)
        } catch (e: Exception) {
            // Returning null lets readList skip a bad line instead of failing the whole read.
            FLog.e("ReportEventStore", "convert2SingleModel error\n${text}", e)
            e.printStackTrace()
            null
        }
    }

}
