/*
 * Reads values out of org.json and Gson trees, falling back to defaults instead of throwing. Parse
 * errors are caught and logged through FLog, and callers get a default such as [0], defValue or
 * null instead.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An empty array and a parse failure both give [0], so "[]" cannot be told apart from "[0]";
 * "[3,5]" gives [3,5].
 */
fun parseIntArray(data: String): IntArray {
    try {
        val json = JSONArray(data)
        val length = json.length()
        if (length > 0) {
            val array = IntArray(length)
            for (index in 0 until length) {
                array[index] = json.getInt(index)
            }
            return array
        }
    } catch (e: JSONException) {
        FLog.e("Json", "parseToIntArray $data exception", e)
    }
    return intArrayOf(0)
}

fun getIntValue(
    json: String?,
    key: String,
    defValue: Int
): Int {
    if (json.isNullOrBlank()) return defValue
    try {
        JSONObject(json).run {
            if (has(key)) {
                // has(key) decides between the parsed value and defValue; a present value that
                // optInt cannot convert becomes 0, not defValue.
                return optInt(key)
            }
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getIntValue exception, ${e.message}")
    }
    return defValue
}

fun getStringValue(json: String?, key: String, defValue: String): String {
    if (json.isNullOrBlank()) return defValue
    try {
        JSONObject(json).run {
            if (has(key)) {
                return optString(key)
            }
        }
    } catch (e: JSONException) {
        FLog.e("Json", "getStringValue exception, ${e.message}")
    }
    return defValue
}

fun JSONObject.isEmpty() = length() < 1

fun JSONObject?.isNullOrEmpty() = this == null || isEmpty()

/**
 * The cast is unchecked, so an element of the wrong type fails only when a caller reads it as T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> JSONArray?.toList(): List<T>? {
    if (this == null) return null

    val result: MutableList<T> = ArrayList()
    if (length() < 1) return result

    for (i in 0 until length()) {
        this.get(i)?.let {
            result.add(it as T)
        }
    }

    return result
}

fun JSONArray.getClampedInt(index: Int): Int {
    // Values are clamped into 0..255, so 300 gives 255 and -4 gives 0.
    return getInt(index).coerceAtLeast(0).coerceAtMost(255)
}

fun JSONObject.hasAllKeys(vararg keys: String): Boolean {
    // An empty key list returns false, unlike all(), which is true on empty input.
    if (keys.isEmpty()) {
        return false
    }
    return keys.all { key -> has(key) && opt(key) != null }
}

fun isEmptyElement(element: JsonElement?): Boolean {
    if (element == null || element is JsonNull) {
        return true
    }
    if (element is JsonPrimitive) {
        // Primitives are judged by their string form, so 0 and false count as not empty.
        return element.asString.isBlank()
    }
    if (element is JsonObject) {
        return orZero(element.entrySet()?.size) == 0
    }
    if (element is JsonArray) {
        return element.size() == 0
    }
    return true
}

object JsonUtils {
    fun isEmpty(json: JSONObject?): Boolean = json.isNullOrEmpty()
}
