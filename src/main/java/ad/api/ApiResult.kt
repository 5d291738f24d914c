/*
 * Builds the JSONObject payloads that the applet API handlers pass to their callbacks: code 0 or
 * -1 plus the id of the current applet. Objects are returned unserialized so callers can add
 * fields before replying.
 */
package ad.api

import com.syvonix.lib.applet.client.FinAppClient
import org.json.JSONObject

object ApiResult {
    private var successCode = 0
    private var failureCode = -1

    fun failure(): JSONObject {
        val appId = FinAppClient.appletApiManager.getCurrentAppletId()
        val info = JSONObject()
        info.put("code", failureCode)

        // A missing applet id becomes an empty string, so the appId key is always present.
        info.put("appId", appId ?: "")

        return info
    }

    fun failureWithError(error: String): JSONObject {
        val appId = FinAppClient.appletApiManager.getCurrentAppletId()
        val info = JSONObject()
        info.put("code", failureCode)
        info.put("appId", appId ?: "")
        info.put("error", error)
        return info
    }

    fun success(): JSONObject {
        val appId = FinAppClient.appletApiManager.getCurrentAppletId()
        val info = JSONObject()
        info.put("code", successCode)
        info.put("appId", appId ?: "")
        return info
    }
}
