/*
 * Stores one BackgroundFetchData file per fetch type under "/backgroundfetch/<directory>", with
 * the memory cache in front when it is enabled.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

internal class BackgroundFetchStore(
    private val directory: String,
    context: Context,
    useCache: Boolean
): MemoryCacheStore<BackgroundFetchData>(context, useCache) {

    override fun getKey(t: BackgroundFetchData): String {
        return BackgroundFetchData.createId(t.fetchType)
    }

    override fun getPathPrefix(): String {
        return "/backgroundfetch/$directory"
    }

    /**
     * Callers pass the raw fetch type, and it goes through createId here so the lookup hits the
     * same file name that getKey gives on save.
     */
    override fun findById(id: String): BackgroundFetchData? {
        return super.findById(BackgroundFetchData.createId(id))
    }

    override fun parse(text: String): BackgroundFetchData? {
        return gson.fromJson(text, BackgroundFetchData::class.java)
    }

}
