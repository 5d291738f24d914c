/*
 * Stores one RequestCache file per cache id under "/requestcache/<directory>", with the memory
 * cache in front when it is enabled; the file name is RequestCache.createId of the cache id.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

internal class RequestCacheStore(
    private val directory: String,
    context: Context,
    useCache: Boolean
): MemoryCacheStore<RequestCache>(context, useCache) {

    override fun getKey(t: RequestCache): String {
        return RequestCache.createId(t.cacheId)
    }

    override fun getPathPrefix(): String {
        return "/requestcache/$directory"
    }

    /**
     * Lookups and deletes take the raw cache id and apply createId, so they hit the same name that
     * getKey gives on save.
     */
    override fun findById(id: String): RequestCache? {
        return super.findById(RequestCache.createId(id))
    }

    override fun parse(text: String): RequestCache? {
        return gson.fromJson(text, RequestCache::class.java)
    }

    override fun deleteByKey(key: String) {
        // Removes every file with the created name under the directory, and every cached entry
        // whose key contains that name.
        super.deleteByKey(RequestCache.createId(key))
    }

}
