/*
 * Builds the JSON strings that report ad outcomes. Each carries code 0 on success or -1 on
 * failure. The variants that take an ad id put it under "result" with an "error" or "message"
 * text, and the result is returned already serialized.
 */
package ad.api

import org.json.JSONObject

object AdResult {
    /**
     * Nothing in this object reassigns these, so every payload carries 0 or -1.
     */
    private var successCode = 0
    private var failureCode = -1

    fun failure(): String {
        val info = JSONObject()
        info.put("code", failureCode)
        return info.toString()
    }

    fun failureWithError(adId: String, error: String): String {
        val info = JSONObject()
        info.put("code", failureCode)
        info.put("error", error)
        info.put("result", adId)
        return info.toString()
    }

    fun success(): String {
        val info = JSONObject()
        info.put("code", successCode)
        return info.toString()
    }

    fun successWithMessage(adId: String, message: String): String {
        val info = JSONObject()
        info.put("code", successCode)
        info.put("message", message)
        info.put("result", adId)
        return info.toString()
    }
}
