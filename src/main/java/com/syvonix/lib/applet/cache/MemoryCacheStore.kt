/*
 * Puts a map in front of FileStore, keyed by "<subKey>_<key>", or by the key alone when the
 * sub-key is blank. Reads check the map first and fill it from disk on a hit, and saves write to
 * both. clear and deleteByKey drop entries from both. With cacheEnabled false, loadEntry, findById
 * and save go straight to the files.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections

internal abstract class MemoryCacheStore<T>(
    context: Context,
    private val cacheEnabled: Boolean = true
): FileStore<T>(context) {

    private val cacheMap = Collections.synchronizedMap(HashMap<String, T>())

    private fun buildCacheKey(key: String, subKey: String?): String {
        return if (subKey != null && !subKey.isBlank()) {
            "${subKey}_${key}"
        } else {
            key
        }
    }

    @Synchronized
    open fun loadOrCache(key: String, subKey: String?, useCache: Boolean): T? {
        return if (useCache) {
            // With useCache true the file is always read, and its result replaces the cached copy;
            // a missing file leaves the map unchanged.
            super.loadEntry(key, subKey)?.also {
                cacheMap[buildCacheKey(key, subKey)] = it
            }
        } else {
            // Otherwise the lookup goes through findById, which looks up by key alone.
            findById(key)
        }
    }

    @Synchronized
    override fun loadEntry(key: String, subKey: String?): T? {
        if (!cacheEnabled) {
            return super.loadEntry(key, subKey)
        }
        var appInfo = cacheMap[buildCacheKey(key, subKey)]
        if (appInfo == null) {
            appInfo = super.loadEntry(key, subKey)
            // Misses are not stored, so a key with no file is read from disk again on every call.
            appInfo ?: return null
            cacheMap[buildCacheKey(key, subKey)] = appInfo
        }
        return appInfo
    }

    @Synchronized
    override fun findById(id: String): T? {
        if (!cacheEnabled) {
            return super.findById(id)
        }
        // The raw id serves as the cache key, the same form that buildCacheKey gives when there is
        // no sub-key.
        var appInfo = cacheMap[id]
        if (appInfo == null) {
            appInfo = super.findById(id)
            appInfo ?: return null
            cacheMap[id] = appInfo
        }
        return appInfo
    }

    @Synchronized
    override fun save(t: T) {
        // The map holds the same instance that was passed in, so later changes to it show up in
        // cache reads even without another save.
        if (cacheEnabled) cacheMap[buildCacheKey(getKey(t), getSubKey(t))] = t
        super.save(t)
    }

    @Synchronized
    override fun clear() {
        cacheMap.clear()
        super.clear()
    }

    @Synchronized
    override fun loadAll(): List<T>? {
        return super.loadAll()
    }

    @Synchronized
    override fun deleteByKey(key: String) {
        val iterator = cacheMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Matches by substring, so key "k" removes "k" and "s_k", and also any other key that
            // contains "k", such as "kk".
            if (entry.key.contains(key)) {
                iterator.remove()
            }
        }
        super.deleteByKey(key)
    }

}
