/*
 * Provides key-value storage for an applet host on top of Android SharedPreferences, using one
 * preferences file for each combination of app id and user id. Most operations come in two forms:
 * a synchronous one that returns a JSON string built through SyncApi, and a callback one that
 * reports through ICallback. Both forms read keys and values from a parameter JSONObject. Values
 * are saved with toString, so reads always return strings tagged with dataType "String". The field
 * curSize holds an estimate of the total stored size; writes are refused once it reaches the total
 * limit, and any single key with its value over the per-item limit is rejected.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageModuleHandler(private val host: Host, private val syncApi: SyncApi) {

    /**
     * The initializer of curSize below calls calculateSize, which reads activity. That only works
     * because this property is declared first, since Kotlin runs property initializers in
     * declaration order.
     */
    private val activity = host.activity

    private var cacheFile: File? = null

    /**
     * Cached byte estimate of everything in the preferences file. It is computed once here,
     * recalculated after each write and removal and by getStorageInfo, and set to 0 by the clear
     * methods. The write paths compare it against MAX_STORAGE_SIZE.
     */
    private var curSize: Long = calculateSize()

    /**
     * Combines the app id and the user id into one name. Any File.separator in the user id becomes
     * "_s_", so a user id of "a/b" on Android gives appId + "a_s_b". A blank result makes every
     * method except the clear methods fail before touching preferences.
     */
    private fun getPreferenceName(): String {
        return host.appId + StringUtils.nullToEmpty(host.finAppConfig.userId)
            .replace(File.separator, "_s_")
    }

    fun batchSetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchSetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )
        // This checks the size from before the batch, not what the batch will add. A batch that
        // starts under 10 MB can therefore end above it, and only later writes are refused.
        if (curSize >= MAX_STORAGE_SIZE) return syncApi.getFailureRes(
            event,
            activity.getString(R.string.fin_applet_all_data_max_ten_mb)
        )
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) return syncApi.getFailureRes(
            event,
            "data is null or empty"
        )
        // The first pass only checks that every object item has a non-blank key. A blank key is
        // caught here before anything is written; items that are not objects are skipped in both
        // passes.
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            if (item != null) {
                val key = item.optString("key")
                if (key.isBlank()) return syncApi.getFailureRes(
                    event,
                    "internal error set DB data fail"
                )
            }
        }
        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            if (item != null) {
                val key = item.optString("key")
                if (key.isBlank()) return syncApi.getFailureRes(
                    event,
                    "internal error set DB data fail"
                )
                // A missing or null "data" fails here. By this point, items earlier in the array
                // have already been written, so a failure leaves a partial batch.
                val value = item.opt("data") ?: return syncApi.getFailureRes(event, "value is null")
                // Concatenating the key with value uses the value's toString, so an object value
                // counts as its JSON text. Java's UTF-16 encoder adds a 2-byte byte order mark, so
                // key "a" with value "bc" gives 3 characters times 2 plus 2, which is 8 bytes.
                val size = (key + value).toByteArray(Charsets.UTF_16).size
                if (size > MAX_STORAGE_SINGLE_ITEM_SIZE) return syncApi.getFailureRes(
                    event,
                    activity.getString(R.string.fin_applet_single_key_max_one_mb)
                )
                sp.edit().putString(key, value.toString()).apply()
                // apply updates the in-memory map at once and writes to disk in the background, so
                // calculateSize already sees this item.
                curSize = calculateSize()
            }
        }
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }

        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // contains is checked first because a stored empty string and a missing key would both
            // come back as "" from getString.
            if (!sp.contains(key)) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                return
            }
            val data = sp.getString(key, "")
            callback.onSuccess(
                JSONObject().put("data", data).put("dataType", "String")
            )
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    fun setStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        // This async path reports the total-limit failure with an errMsg prefixed by
        // "$event:fail". Some other failures here call onFail with no payload.
        if (curSize >= MAX_STORAGE_SIZE) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${activity.getString(R.string.fin_applet_all_data_max_ten_mb)}"
                )
            )
            return
        }

        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        // opt returns null only when "data" is absent. A JSON null comes back as JSONObject.NULL,
        // which is stored as the text "null".
        val value = params.opt("data")
        if (value == null) {
            callback.onFail()
            return
        }

        // Same size rule as the batch paths: the UTF-16 bytes of key plus value, byte order mark
        // included, must not exceed 1048576.
        val size = (key + value).toByteArray(Charsets.UTF_16).size
        FLog.d(TAG, "setStorage dataSize : $size")
        if (size > MAX_STORAGE_SINGLE_ITEM_SIZE) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${activity.getString(R.string.fin_applet_single_key_max_one_mb)}"
                )
            )
            return
        }

        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        sp.edit().putString(key, value.toString()).apply()
        curSize = calculateSize()
        FLog.d(TAG, "setStorage mCurSize : $curSize")

        callback.onSuccess(null)
    }

    fun setStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )
        if (curSize >= MAX_STORAGE_SIZE) return syncApi.getFailureRes(
            event,
            activity.getString(R.string.fin_applet_all_data_max_ten_mb)
        )
        val key = params.optString("key")
        // optString gives "" when "key" is missing, so the message then ends in "key is ".
        if (key.isBlank()) return syncApi.getFailureRes(event, "key is $key")
        val value = params.opt("data") ?: return syncApi.getFailureRes(event, "data is null")

        val size = (key + value).toByteArray(Charsets.UTF_16).size
        FLog.d(TAG, "setStorage dataSize : $size")
        if (size > MAX_STORAGE_SINGLE_ITEM_SIZE) {
            return syncApi.getFailureRes(
                event,
                activity.getString(R.string.fin_applet_single_key_max_one_mb)
            )
        }

        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        sp.edit().putString(key, value.toString()).apply()
        curSize = calculateSize()
        FLog.d(TAG, "setStorageSync mCurSize : $curSize")

        return syncApi.getSuccessRes(event).toString()
    }

    fun batchGetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )
        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The sync batch read takes its key list from "data", while batchGetStorage reads
            // "keyList".
            val data = params.optJSONArray("data") ?: return syncApi.getFailureRes(
                event,
                "empty keys"
            )
            val dataList = JSONArray()
            // The output array keeps one slot for each requested key in the same order, so callers
            // can match results by index. A single blank key fails the whole request.
            for (i in 0 until data.length()) {
                val key = data.optString(i)
                if (key.isBlank()) return syncApi.getFailureRes(event, "key is $key")
                if (sp.contains(key)) {
                    dataList.put(sp.getString(key, ""))
                } else {
                    // A JSON null keeps the position of a missing key, so a key that is absent and
                    // a key that holds "" stay distinguishable.
                    dataList.put(null)
                }
            }
            return syncApi.getSuccessRes(event).put("data", dataList).toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            // localizedMessage may be null here; the async batch read replaces a null message with
            // "".
            return syncApi.getFailureRes(event, t.localizedMessage)
        }
    }

    fun getStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )
        val key = params.optString("key")
        if (key.isBlank()) return syncApi.getFailureRes(event, "key is $key")
        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            if (!sp.contains(key)) return syncApi.getFailureRes(event, "data not found")
            val data = sp.getString(key, "")
            // The stored string is returned as it is. Anything saved as an object or number comes
            // back as its text form.
            return syncApi.getSuccessRes(event).put("data", data).put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is ${getPreferenceName()}"))
            return
        }
        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The async batch read takes keys from "keyList" and answers under "dataList". The
            // sync form uses "data" for both.
            val data = params.optJSONArray("keyList")
            if (data == null) {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }
            val dataList = JSONArray()
            for (i in 0 until data.length()) {
                val key = data.optString(i)
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "key is $key"))
                    return
                }
                if (sp.contains(key)) {
                    dataList.put(sp.getString(key, ""))
                } else {
                    dataList.put(null)
                }
            }
            callback.onSuccess(apiOk(event).put("dataList", dataList))
        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail(event, t.localizedMessage ?: ""))
        }
    }

    fun removeStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )
        val key = params.optString("key")
        if (key.isBlank()) return syncApi.getFailureRes(event, "key is $key")
        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The old value is read before removal so it can be returned. A key that is absent
            // still succeeds, with data "".
            val data = sp.getString(key, "")
            sp.edit().remove(key).apply()
            // Recomputed rather than reduced by the removed entry's size, so it stays consistent
            // with calculateSize's whole-map estimate.
            curSize = calculateSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $curSize")
            return syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            curSize = calculateSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $curSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }


    /**
     * This is the callback form of batchSetStorageSync. It follows the same two passes, the same
     * per-item size rule and the same partial-write behaviour when a later item fails.
     */
    fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is ${getPreferenceName()}"))
            return
        }
        if (curSize >= MAX_STORAGE_SIZE) {
            callback.onFail(
                apiFail(
                    event,
                    activity.getString(R.string.fin_applet_all_data_max_ten_mb)
                )
            )
            return
        }
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) {
            callback.onFail(apiFail(event, "data is null or empty"))
            return
        }
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            if (item != null) {
                val key = item.optString("key")
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "internal error set DB data fail"))
                    return
                }
            }
        }
        // Each item gets its own edit and apply, and the size is recalculated after every item.
        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i)
            if (item != null) {
                val key = item.optString("key")
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "internal error set DB data fail"))
                    return
                }
                val value = item.opt("data")
                if (value == null) {
                    callback.onFail(apiFail(event, "value is null"))
                    return
                }
                val size = (key + value).toByteArray(Charsets.UTF_16).size
                if (size > MAX_STORAGE_SINGLE_ITEM_SIZE) {
                    callback.onFail(
                        apiFail(
                            event,
                            activity.getString(R.string.fin_applet_single_key_max_one_mb)
                        )
                    )
                    return
                }
                sp.edit().putString(key, value.toString()).apply()
                curSize = calculateSize()
            }
        }
        callback.onSuccess(null)
    }

    /**
     * Unlike the other callback methods, this one takes no event, so its success payload holds
     * only the previous value under "data".
     */
    fun removeStorage(params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }

        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val data = sp.getString(key, "")
            sp.edit().remove(key).apply()
            curSize = calculateSize()
            callback.onSuccess(
                JSONObject().put("data", data)
            )
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            curSize = calculateSize()
            callback.onFail()
        }
    }

    /**
     * There is no blank-name check here. Everything is cleared, cacheFile is deleted when one is
     * set, and curSize is reset directly instead of recalculated.
     */
    fun clearStorage(callback: ICallback) {
        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        sp.edit().clear().apply()
        cacheFile?.delete()
        curSize = 0L

        callback.onSuccess(null)
    }

    /**
     * This is the synchronous form of clearStorage, with the same clearing steps, and it always
     * reports success.
     */
    fun clearStorageSync(event: String): String {
        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        sp.edit().clear().apply()
        cacheFile?.delete()
        curSize = 0L

        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorageInfo(callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The key set is turned into a JSON array. Its order follows the map that
            // SharedPreferences returns.
            val keys = sp?.all?.keys
            val keysJson = JSONArray(keys)
            val res = JSONObject()

            // The size is refreshed before reporting. Both sizes are whole kilobytes from integer
            // division, so 5000 bytes reports 4 and the limit reports 10240.
            curSize = calculateSize()
            res
                .put("keys", keysJson)
                .put("currentSize", curSize / 1024) // KB
                .put("limitSize", MAX_STORAGE_SIZE / 1024) // KB

            callback.onSuccess(res)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageInfoSync(event: String): String {
        if (getPreferenceName().isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is ${getPreferenceName()}"
        )

        try {
            val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val keys = sp?.all?.keys
            val keysJson = JSONArray(keys)

            // As in getStorageInfo, the reported currentSize comes from a fresh calculateSize
            // rather than the cached value.
            curSize = calculateSize()

            return syncApi.getSuccessRes(event)
                .put("keys", keysJson)
                .put("currentSize", curSize / 1024) // KB
                .put("limitSize", MAX_STORAGE_SIZE / 1024) // KB
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    // Approximates the stored size as the UTF-16 byte length of all entries
    private fun calculateSize(): Long {
        // The estimate is taken from the map's toString text, which includes braces, "=" and ", "
        // separators. For example, {a=bc} is 6 characters, giving 12 bytes plus a 2-byte byte
        // order mark, which is 14. A null size falls back through orZero.
        val sp = activity.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        return orZero(sp.all?.toString()?.toByteArray(Charsets.UTF_16)?.size).toLong()
    }

    /**
     * Both limits below are measured in the same UTF-16 byte counts the size checks use, so each
     * one allows roughly half as many characters as bytes.
     */
    companion object {
        private const val TAG = "StorageModuleHandler"

        // 10 MB for all entries together
        private const val MAX_STORAGE_SIZE = 10485760

        // 1 MB for a single key and value
        private const val MAX_STORAGE_SINGLE_ITEM_SIZE = 1048576
    }
}
