/*
 * Keeps the reporting configuration for one API server as a JSON string in preferences, fetching a
 * new one when it is missing or older than a day. checkReportConfigCache is the entry point: it
 * either hands back the cached config or calls fetchReportConfig. The fetch merges the server
 * response, or defaults on any error or failure, through updateReportConfigCache, and then returns
 * the re-read cache. Server values are in seconds and kilobytes and are stored as milliseconds and
 * bytes.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.http.client.ApiCallback
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.PreferenceDelegate

class ReportConfigManager(
    private val application: Application,
    private val storeManager: FinStore
) {

    /**
     * Called once per check, either straight from the cache or later from the network callback.
     */
    interface ReportConfigCallback {
        fun onReportConfigReady(reportConfigCache: ReportConfigCache)
    }

    private val finStoreConfig by lazy { storeManager.finStoreConfig }
    private val deviceManager by lazy { DeviceManager(application) }

    /**
     * The key is prefixed with apiServer, so each server keeps its own cache string.
     */
    private var reportConfigCacheString by PreferenceDelegate(
        application,
        "${storeManager.finStoreConfig.apiServer}_reportConfigCache", ""
    )

    /**
     * Uses server units, which updateReportConfigCache converts. The interval 43200 s becomes
     * 43,200,000 ms and size 10 becomes 10,240 bytes, the same as createDefaultCache.
     */
    private fun createDefaultReportConfig() = ReportConfig(
        reportable = true,
        reportInterval = 60 * 60 * 12,
        reportCountThreshold = 100,
        reportMsgSizeThreshold = 10,
        reportMsgTypes = listOf("applet_start")
    )

    /**
     * Already in ms and bytes. A cacheTime of -1 makes the age check in checkReportConfigCache
     * exceed one day for any current time, so a stored default is fetched again.
     */
    private fun createDefaultCache() = ReportConfigCache(
        reportable = true,
        reportCountThreshold = 100,
        reportInterval = 60 * 60 * 12 * 1000,
        reportMsgSizeThreshold = 10 * 1024,
        reportMsgTypes = listOf("applet_start"),
        cacheTime = -1
    )

    /**
     * When the stored string cannot be parsed, the defaults are written back, so later reads
     * return the same cache object values.
     */
    private fun getReportConfigCache(): ReportConfigCache {
        var reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d("PrivateReportConfig", "getReportConfigCache reportConfigCache : $reportConfigCache")
        if (reportConfigCache == null) {
            reportConfigCache = createDefaultCache()
            reportConfigCacheString = reportConfigCache.toJson()
        }
        FLog.d("PrivateReportConfig", "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return reportConfigCache
    }

    private fun fetchReportConfig(callback: ReportConfigCallback) {
        // The request sends the store config serialized as JSON together with the device info.
        ApiServiceFactory.getApiService().getReportConfig(
            gSon.toJson(finStoreConfig),
            deviceManager.getDeviceInfo()
        ).enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: ApiCall<ApiResponse<ReportConfig>>,
                result: ApiResult<ApiResponse<ReportConfig>>
            ) {
                if (result.isSuccessful()) {
                    val response = result.body() as ApiResponse<ReportConfig>
                    FLog.d("PrivateReportConfig", "getReportConfig success")
                    // If response.data is null the merge returns early, and the callback receives
                    // the existing cache or the defaults.
                    updateReportConfigCache(response.data)
                    callback.onReportConfigReady(getReportConfigCache())
                } else {
                    FLog.d("RestUtil", "response is not successful:$result")
                    val apiError = ApiError.convert(result)
                    val msg = apiError.errorMsg.ifBlank { apiError.bodyError }
                    FLog.e("PrivateReportConfig", "getReportConfig error : ${Throwable(msg).localizedMessage}")
                    // Defaults are merged with cacheTime set to now, so after a failed fetch the
                    // next refetch waits a day instead of happening on the next check.
                    updateReportConfigCache(createDefaultReportConfig())
                    callback.onReportConfigReady(getReportConfigCache())
                }
            }

            override fun onFailure(
                call: ApiCall<ApiResponse<ReportConfig>>,
                t: Throwable
            ) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FLog.e("PrivateReportConfig", "getReportConfig error : ${t.localizedMessage}")
                updateReportConfigCache(createDefaultReportConfig())
                callback.onReportConfigReady(getReportConfigCache())
            }
        })
    }

    fun checkReportConfigCache(callback: ReportConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d("PrivateReportConfig", "checkReportConfigCache reportConfigCache : $reportConfigCache")
        if (reportConfigCache == null) {
            fetchReportConfig(callback)
        } else {
            val cacheTime = reportConfigCache.cacheTime
            // the cached config is fetched again once it is older than a day
            if (System.currentTimeMillis() - cacheTime > 24 * 60 * 60 * 1_000) {
                fetchReportConfig(callback)
            } else callback.onReportConfigReady(reportConfigCache)
        }
    }

    /**
     * Each null field in reportConfig keeps the cached value, and cacheTime is always reset to
     * now. For example, reportInterval 3600 becomes 3,600,000 ms and reportMsgSizeThreshold 20
     * becomes 20,480 bytes. Null entries in reportMsgTypes are removed. A null reportConfig
     * changes nothing.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FLog.d("PrivateReportConfig", "updateReportConfigCache reportConfig : $reportConfig")
        if (reportConfig == null) return
        val reportConfigCache = getReportConfigCache()
        val newReportConfigCache = ReportConfigCache(
            reportable = reportConfig.reportable ?: reportConfigCache.reportable,
            reportCountThreshold = reportConfig.reportCountThreshold
                ?: reportConfigCache.reportCountThreshold,
            reportInterval = reportConfig.reportInterval?.let { it * 1_000 }
                ?: reportConfigCache.reportInterval,
            reportMsgSizeThreshold = reportConfig.reportMsgSizeThreshold?.let { it * 1_024 }
                ?: reportConfigCache.reportMsgSizeThreshold,
            reportMsgTypes = reportConfig.reportMsgTypes?.filterNotNull()
                ?: reportConfigCache.reportMsgTypes,
            cacheTime = System.currentTimeMillis()
        )
        val newReportConfigCacheString = newReportConfigCache.toJson()
        FLog.d("PrivateReportConfig", "updateReportConfigCache reportConfigCacheString : $newReportConfigCacheString")
        reportConfigCacheString = newReportConfigCacheString
    }
}
