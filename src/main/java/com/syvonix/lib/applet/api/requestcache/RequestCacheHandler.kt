/*
 * Keeps the applet's cached request answers by cacheId, in one store per API server, appId and
 * user, taken from StoreManager on first use. addRequestCache saves data together with its
 * creation time and maxAge. getRequestCache answers it as a JSON string until it expires and
 * deletes it once it has. The delete and clear methods remove entries and answer success without
 * reporting what was removed.
 */
package com.syvonix.lib.applet.api.requestcache

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * The applet's cached request answers, by cacheId, in the request-cache store of its server, applet
 * and user. An entry older than its maxAge (milliseconds; 0 keeps it) is no longer answered.
 */
internal class RequestCacheHandler(private val host: Host) {

    private val store by lazy {
        StoreManager.getInstance(host.activity.application)
            .getCacheStore(host.finAppInfo.finStoreConfig.apiServer, host.appId, host.finAppConfig.userId)
    }

    fun getRequestCache(event: String, param: JSONObject?): String {
        val cacheId = param?.optString("cacheId").orEmpty()
        val cache = store.findById(cacheId) ?: return apiFail(event, "no cache of $cacheId").toString()
        // An entry expires once createTime + maxAge lies in the past: created at 1000 with maxAge
        // 500, it is gone from time 1501 on. A maxAge of 0 or below never expires, and an expired
        // entry is deleted when it is read.
        if (cache.maxAge > 0 && cache.createTime + cache.maxAge < System.currentTimeMillis()) {
            store.deleteByKey(cacheId)
            return apiFail(event, "cache of $cacheId expired").toString()
        }
        // The answer is a string returned at once, carrying the stored data text and the ruleId.
        return apiOk(event).put("data", cache.data).put("ruleId", cache.ruleId).toString()
    }

    fun addRequestCache(event: String, param: JSONObject?, callback: ICallback) {
        val cacheId = param?.optString("cacheId").orEmpty()
        if (cacheId.isEmpty()) {
            callback.onFail(apiFail(event, "cacheId is empty"))
            return
        }
        // optLong gives 0 for a missing maxAge, so such an entry never expires. data is stored by
        // toString, or as null when absent.
        store.save(RequestCache(cacheId, System.currentTimeMillis(), param!!.optLong("maxAge"), param.opt("data")?.toString(), param.optString("ruleId")))
        callback.onSuccess(null)
    }

    fun deleteRequestCache(param: JSONObject?, callback: ICallback) {
        // Success is answered whether or not that id was stored.
        store.deleteByKey(param?.optString("cacheId").orEmpty())
        callback.onSuccess(null)
    }

    fun deleteRequestCaches(param: JSONObject?, callback: ICallback) {
        val ids = param?.optJSONArray("cacheIds")
        // A missing cacheIds list deletes nothing and still answers success.
        for (i in 0 until (ids?.length() ?: 0)) store.deleteByKey(ids!!.optString(i))
        callback.onSuccess(null)
    }

    fun clearRequestCaches(callback: ICallback) {
        store.clear()
        callback.onSuccess(null)
    }
}
