/*
 * Defines the analytics events an applet records. Event<P> holds the fields every event shares;
 * each subclass fixes the type string and the payload class. toReportEvent turns an event into a
 * stored ReportEvent row, carrying its JSON and the address of the store it should go to.
 * ReportConfigCache keeps a store's report settings and round-trips them through JSON.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.ipc.AppletInfoCache
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/** One analytics event of an applet, as it is uploaded: its kind, the applet and session it belongs to, and its payload. */
open class Event<P>(
    val type: String,
    val timestamp: Long,
    val appId: String,
    val applet_id: String,
    val appletType: Int,
    val isDebug: Boolean,
    val appletVersion: String,
    var userId: String,
    val sessionId: String,
    val payload: P
) {
    /**
     * This is not a constructor parameter, so every subclass starts at 0 and a caller sets it
     * after building the event.
     */
    var from: Int = 0

    /**
     * Shows only the kind, the applet id and the payload JSON. User, session and version are left
     * out, for example Event(page_show, <applet_id>, {"path":"...","query":"..."}).
     */
    override fun toString() = "Event($type, $applet_id, ${gSon.toJson(payload)})"
}

/**
 * Every payload class below extends this, so any event's payload can carry net_name. It stays null
 * unless a caller sets it.
 */
open class EventPayload {
    var net_name: String? = null
}

/**
 * The short parameters go, in order, to Event's timestamp, appId, applet_id, appletType, isDebug,
 * appletVersion, userId, sessionId and payload. a and i are both Strings, so swapping them still
 * compiles and gives the wrong ids.
 */
class AppletShowEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: EventPayload) :
    Event<EventPayload>("applet_show", t, a, i, ty, d, v, u, s, p)

class AppletLaunchEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: EventPayload) :
    Event<EventPayload>("applet_launch", t, a, i, ty, d, v, u, s, p)

class ElementClickEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: EventPayload) :
    Event<EventPayload>("element_click", t, a, i, ty, d, v, u, s, p)

class AppletShareEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: EventPayload) :
    Event<EventPayload>("applet_share", t, a, i, ty, d, v, u, s, p)

class AppletHideEventPayload(val path: String, val duration: Long) : EventPayload()
class AppletHideEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: AppletHideEventPayload) :
    Event<AppletHideEventPayload>("applet_hide", t, a, i, ty, d, v, u, s, p)

class PageShowEventPayload(val path: String, val query: String) : EventPayload()
class PageShowEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: PageShowEventPayload) :
    Event<PageShowEventPayload>("page_show", t, a, i, ty, d, v, u, s, p)

class PageHideEventPayload(val path: String, val duration: Long, val query: String) : EventPayload()
class PageHideEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: PageHideEventPayload) :
    Event<PageHideEventPayload>("page_hide", t, a, i, ty, d, v, u, s, p)

class PageLoadEventPayload(val path: String, val duration: Long, val query: String) : EventPayload()
class PageLoadEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: PageLoadEventPayload) :
    Event<PageLoadEventPayload>("page_load", t, a, i, ty, d, v, u, s, p)

/**
 * startWay and costMs describe how the start happened and how long it took; path and query name
 * the page it opened.
 */
class AppletStartEventPayload(val startWay: String, val costMs: Long, val path: String, val query: String) : EventPayload()
class AppletStartEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: AppletStartEventPayload) :
    Event<AppletStartEventPayload>("applet_start", t, a, i, ty, d, v, u, s, p)

class AppletStartFailEventPayload(val reason: String) : EventPayload()
class AppletStartFailEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: AppletStartFailEventPayload) :
    Event<AppletStartFailEventPayload>("applet_start_fail", t, a, i, ty, d, v, u, s, p)

// The page the applet closed on (its recorder hands it as the close's reason).
class AppletCloseEventPayload(val launchTime: Long, val duration: Long, val path: String) : EventPayload()
class AppletCloseEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: AppletCloseEventPayload) :
    Event<AppletCloseEventPayload>("applet_close", t, a, i, ty, d, v, u, s, p)

class AccessExceptionEventPayload(val path: String, val message: String) : EventPayload()
class AccessExceptionEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: AccessExceptionEventPayload) :
    Event<AccessExceptionEventPayload>("access_exception", t, a, i, ty, d, v, u, s, p)

/**
 * name and subName are properties of this subclass, outside the payload. The payload is a raw
 * JsonObject rather than an EventPayload, so it has no net_name.
 */
class ApmMonitorEvent(val name: String, val subName: String, t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: JsonObject) :
    Event<JsonObject>("apm_monitor", t, a, i, ty, d, v, u, s, p)

/**
 * customData sits beside the payload as its own property, while the payload itself is a plain
 * EventPayload.
 */
class AppletCustomEvent(t: Long, a: String, i: String, ty: Int, d: Boolean, v: String, u: String, s: String, p: EventPayload, val customData: JsonObject) :
    Event<EventPayload>("applet_custom", t, a, i, ty, d, v, u, s, p)

/** The stored form: the event as JSON, under the address of the store its applet runs from. */
fun <P> Event<P>.toReportEvent(): ReportEvent {
    // This is null when the applet is not in AppletInfoCache.
    val storeName = AppletInfoCache.findByAppId(applet_id)?.finStoreName
    val configs = FinAppClient.finAppConfig?.finStoreConfigs.orEmpty()
    // Prefers the config whose storeName matches, otherwise the first config, and gives an empty
    // string when there are no configs. For example, with configs [x -> a, y -> b] and storeName
    // y, the result is b; with an unmatched name, the result is a.
    val apiUrl = (configs.firstOrNull { it.storeName == storeName } ?: configs.firstOrNull())?.apiServer.orEmpty()
    // Each call makes a fresh random id, so converting the same event twice gives two rows. The
    // JSON is of the whole event, subclass fields included.
    return ReportEvent(UUID.randomUUID().toString(), type, gSon.toJson(this), timestamp, apiUrl)
}

/** The report settings kept for a store: whether and when its events go up (interval in ms, size in bytes). */
class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        // Null or malformed text yields null instead of throwing. A parsed object whose
        // reportMsgTypes is null (Gson can fill a non-null Kotlin field with null when the JSON
        // lacks it) is also rejected.
        fun fromJson(text: String?): ReportConfigCache? =
            runCatching { gSon.fromJson(text, ReportConfigCache::class.java) }.getOrNull()?.takeIf { it.reportMsgTypes != null }
    }
}
