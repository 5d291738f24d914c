/*
 * Routes the applet's storage calls to one StorageModuleHandler, created on first use. Names
 * ending in Sync are handled by the invoke that returns the answer as a string at once; the others
 * go to the invoke that answers a callback. Each of the fourteen names in apis appears in exactly
 * one of the two whens.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/** The applet's storage APIs, each sync and async, answered by [StorageModuleHandler]. */
class StorageApi(host: Host) : SyncApi(host.activity) {

    /**
     * Lazy, so the handler is made on the first call; it gets this API as well as the host.
     */
    private val handler by lazy { StorageModuleHandler(host, this) }

    override fun apis(): Array<String> = arrayOf(
        "setStorage", "setStorageSync", "getStorage", "getStorageSync", "removeStorage", "removeStorageSync",
        "clearStorage", "clearStorageSync", "getStorageInfo", "getStorageInfoSync",
        "batchSetStorage", "batchSetStorageSync", "batchGetStorage", "batchGetStorageSync"
    )

    /**
     * An event this when does not list, e.g. setStorage, returns null.
     */
    override fun invoke(event: String, param: JSONObject): String? = when (event) {
        "setStorageSync" -> handler.setStorageSync(event, param)
        "getStorageSync" -> handler.getStorageSync(event, param)
        "removeStorageSync" -> handler.removeStorageSync(event, param)
        "clearStorageSync" -> handler.clearStorageSync(event)
        "getStorageInfoSync" -> handler.getStorageInfoSync(event)
        "batchSetStorageSync" -> handler.batchSetStorageSync(event, param)
        "batchGetStorageSync" -> handler.batchGetStorageSync(event, param)
        else -> null
    }

    /**
     * An event this when does not list answers onFail with no details.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> handler.setStorage(event, param, callback)
            "getStorage" -> handler.getStorage(event, param, callback)
            "removeStorage" -> handler.removeStorage(param, callback)
            "clearStorage" -> handler.clearStorage(callback)
            "getStorageInfo" -> handler.getStorageInfo(callback)
            "batchSetStorage" -> handler.batchSetStorage(event, param, callback)
            "batchGetStorage" -> handler.batchGetStorage(event, param, callback)
            else -> callback.onFail()
        }
    }
}
