/*
 * Exposes five request-cache calls to the applet bridge and forwards them to a RequestCacheHandler
 * built from the host. getRequestCache is served only by the synchronous invoke, which returns a
 * string. The other four are served only by the callback invoke. Each invoke path treats the other
 * path's events as unknown.
 */
package com.syvonix.lib.applet.api.requestcache

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RequestCacheApi(host: Host) : SyncApi(host.activity) {

    companion object {
        private const val TAG = "RequestCacheModule"
    }

    /**
     * Created on first use, so the handler and its host wiring cost nothing until a cache call
     * actually arrives.
     */
    private val requestCacheHandler: RequestCacheHandler by lazy {
        RequestCacheHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "addRequestCache",
                "getRequestCache",
                "deleteRequestCache",
                "deleteRequestCaches",
                "clearRequestCaches")
    }

    override fun invoke(event: String, param: JSONObject?): String {
        // Any event other than getRequestCache leaves this empty, so the synchronous path returns
        // an empty string for it.
        var result = ""
        when (event) {
            "getRequestCache" -> {
                FLog.d(TAG, "invoke(sync): $event ; param: $param")
                // A handler exception is logged and turned into a failure JSON with an empty
                // message, serialized to a string, instead of propagating to the caller.
                result = try {
                    requestCacheHandler.getRequestCache(event, param)
                } catch (e: Exception) {
                    FLog.e(TAG, "invoke: ", e)
                    apiFail(event, "").toString()
                }
            }
        }
        return result
    }

    override fun invoke(event: String, param: JSONObject?, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "clearRequestCaches" -> {
                requestCacheHandler.clearRequestCaches(callback)
                return
            }
            "deleteRequestCaches" -> {
                requestCacheHandler.deleteRequestCaches(param, callback)
                return
            }
            "addRequestCache" -> {
                requestCacheHandler.addRequestCache(event, param, callback)
                return
            }
            "deleteRequestCache" -> {
                requestCacheHandler.deleteRequestCache(param, callback)
                return
            }
        }
        // Reached only for events without a branch here, including getRequestCache, which is
        // served synchronously. Each handled branch returns first, so the callback is not answered
        // twice.
        callback.onFail()
    }

}
