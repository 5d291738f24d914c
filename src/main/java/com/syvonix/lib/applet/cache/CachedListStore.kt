/*
 * Adds one in-memory copy of the entity list over EntityListStore when cacheEnabled is true.
 * saveAll replaces the copy and readList fills it on the first read. deleteByKey, clear and
 * append2 drop it, so the next read goes back to the file.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

internal abstract class CachedListStore<T>(
    context: Context,
    private val cacheEnabled: Boolean = true
) : EntityListStore<T>(context) {

    private var cachedList: List<T>? = null

    @Synchronized
    override fun saveAll(list: List<T>) {
        if (cacheEnabled) {
            cachedList = list
        }
        super.saveAll(list)
    }

    @Synchronized
    override fun readList(filename: String): List<T>? {
        return if (cacheEnabled) {
            var list = cachedList
            if (list == null) {
                list = super.readList(filename)
                cachedList = list
            }
            list
        } else {
            super.readList(filename)
        }
    }

    @Synchronized
    override fun deleteByKey(key: String) {
        cachedList = null
        super.deleteByKey(key)
    }

    @Synchronized
    override fun clear() {
        cachedList = null
        super.clear()
    }

    @Synchronized
    override fun append2(item: T) {
        // The copy is dropped rather than extended because the appended line exists only in the
        // file; the next readList reloads all lines.
        cachedList = null
        super.append2(item)
    }

}
