/*
 * Keeps FinApplet records as one file each under the "/applet" prefix, with the memory map from
 * MemoryCacheStore in front. The record's id is the file name. Its applet type, unless it is
 * RELEASE or missing, becomes a sub-directory, so one id can hold one file per type. Lookups by
 * type map the type the same way before reading, and most public entry points are synchronized on
 * this store.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

internal class AppletStore(
    context: Context,
    cacheEnabled: Boolean
) : MemoryCacheStore<FinApplet>(context, cacheEnabled) {

    override fun getPathPrefix(): String = "/applet"

    /**
     * A null or empty appletType gives no sub-key, so such a record uses the same location as a
     * RELEASE one, /applet/<id>.
     */
    override fun getSubKey(t: FinApplet): String? {
        val appletType = t.appletType
        if (appletType.isNullOrEmpty()) {
            return null
        }
        return toTypeValue(FinAppletType.parse(appletType))
    }

    private fun toTypeValue(type: FinAppletType): String? {
        // RELEASE maps to null so release copies sit directly under the prefix; any other type
        // uses its value as the directory, e.g. value "x" gives /applet/x/<id> and cache key
        // "x_<id>".
        return if (type == FinAppletType.RELEASE) {
            null
        } else {
            type.value
        }
    }

    /**
     * Stamps the current time before saving so both the cached object and the written file carry
     * it.
     */
    fun saveAndMarkUsed(appInfo: FinApplet) {
        appInfo.timeLastUsed = System.currentTimeMillis()
        super.save(appInfo)
    }

    override fun getKey(t: FinApplet): String = t.id

    @Synchronized
    override fun loadAll(): List<FinApplet>? {
        return super.loadAll()
    }

    @Synchronized
    override fun deleteByKey(key: String) {
        super.deleteByKey(key)
    }

    @Synchronized
    fun loadByType(appId: String, type: FinAppletType): FinApplet? {
        return super.loadEntry(appId, toTypeValue(type))
    }

    @Synchronized
    fun loadByTypeOrCache(appId: String, type: FinAppletType, useCache: Boolean): FinApplet? {
        return super.loadOrCache(appId, toTypeValue(type), useCache)
    }

    override fun parse(text: String): FinApplet? {
        return gson.fromJson(text, FinApplet::class.java)
    }

    @Deprecated("", ReplaceWith("load(id, appType)"))
    @Synchronized
    override fun findById(id: String): FinApplet? {
        return super.findById(id)
    }

    @Synchronized
    override fun clear() {
        super.clear()
    }

}
