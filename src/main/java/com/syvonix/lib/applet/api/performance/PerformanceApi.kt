/*
 * Handles two asynchronous host calls and reports each through an optional callback, which may be
 * null. addPerformance turns a JSON array of performance records into Performance objects and
 * hands each one to the host context's performance manager. preloadWebview asks the web view
 * manager to preload a web view for the current applet.
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class PerformanceApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "addPerformance",
            "preloadWebview"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        // Events other than these two return without calling the callback.
        when (event) {
            "addPerformance" -> addPerformances(param, callback)
            "preloadWebview" -> preloadWebview(callback)
        }
    }

    private fun addPerformances(obj: JSONObject, callback: ICallback?) {
        // optJSONArray gives null both when the key is missing and when its value is not an array,
        // so both cases fail.
        val performanceString: String? = obj.optJSONArray("performances")?.toString()
        if (performanceString == null) {
            callback?.onFail()
            return
        }
        try {
            // Parsing finishes before any record is added, so a parse error adds nothing. An
            // exception from addPerformance leaves the earlier records added.
            val performances: List<Performance> =
                gSon.fromJson(performanceString, PerformanceListType().type)
            performances.forEach {
                host.getFinContext().performanceManager.addPerformance(it)
            }
            callback?.onSuccess(null)
        } catch (e: Exception) {
            FLog.e(TAG, null, e)
            callback?.fail(e.localizedMessage ?: "")
        }
    }

    private fun preloadWebview(callback: ICallback?) {
        host.getFinContext().webViewManager.preloadWebView(host.finAppInfo, "manual")
        // Success is reported as soon as the preload call returns.
        callback?.onSuccess(null)
    }

    /**
     * Subclassing TypeToken keeps the List<Performance> type argument, so Gson can build typed
     * list elements.
     */
    private class PerformanceListType : TypeToken<List<Performance>>()

    companion object {
        private const val TAG = "PerformanceModule"

    }
}
