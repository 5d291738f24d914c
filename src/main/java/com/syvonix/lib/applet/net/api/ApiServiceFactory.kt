/*
 * Calls the applet server. ApiServiceFactory hands out one lazily built ApiService, and both of
 * its accessors return that same instance. Each endpoint method only names a path and its
 * parameters and hands them to post. post parses the store config JSON, builds the URL and
 * headers, and wraps an OkHttp call with the reified response type in an ApiCall. The request is
 * not sent here: callers run it, as FinStore does with execute().
 */
package com.syvonix.lib.applet.net.api

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object ApiServiceFactory {

    /**
     * One client serves every store: 15 s to connect, 30 s to read. It is built on first use under
     * Kotlin's synchronized lazy.
     */
    private val service by lazy { ApiService(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()) }

    @JvmStatic
    fun getApiService(): ApiService = service

    @JvmStatic
    fun create(): ApiService = service
}

/**
 * The applet server's API. Each call takes the store's config as JSON (as callers hold it): its
 * apiServer and apiPrefix make the URL, its key and signature go as headers, and the parameters
 * go as a JSON body.
 */
class ApiService internal constructor(val client: OkHttpClient) {

    /**
     * A null finkey is dropped from the body, so the server then receives {}.
     */
    fun verifySdk(config: String, finkey: String?): ApiCall<ApiResponse<Any>> =
        post(config, "runtime/sdk/verify", mapOf("finkey" to finkey))

    fun getLicense(config: String, deviceId: String): ApiCall<ApiResponse<Map<String, Any?>>> =
        post(config, "runtime/license", mapOf("platform" to "android", "deviceId" to deviceId))

    /**
     * sequence, codeId and grayConfigs may be null; any that are null are omitted. For example,
     * appId "a", appType "release" and nothing else gives a body of
     * {"appId":"a","appType":"release"}.
     */
    fun getAppletInfo(config: String, appId: String, appType: String, sequence: Int?, codeId: String?, grayConfigs: List<Any?>? = null): ApiCall<ApiResponse<FinApplet>> =
        post(config, "runtime/applet/info", mapOf("appId" to appId, "appType" to appType, "sequence" to sequence, "codeId" to codeId, "grayConfigs" to grayConfigs))

    fun getFrameworkInfo(config: String, version: String?): ApiCall<ApiResponse<FrameworkInfo>> =
        post(config, "runtime/framework/info", mapOf("version" to version))

    fun decryptQrCode(config: String, qrCode: String): ApiCall<ApiResponse<StartAppletDecryptInfo>> =
        post(config, "runtime/qrcode/decrypt", mapOf("qrCode" to qrCode))

    fun searchApplets(config: String, text: String): ApiCall<ApiResponse<SearchAppletResponse>> =
        post(config, "runtime/applet/search", mapOf("text" to text))

    /**
     * pageNo and pageSize page through the results. Both are always sent, as are appStatus and
     * containForbidden.
     */
    fun fetchBindApplets(
        config: String, appClass: String?, appStatus: Int, containForbidden: Boolean, pageNo: Int, pageSize: Int
    ): ApiCall<ApiResponse<FetchBindAppletResponse>> = post(
        config, "runtime/applet/bind",
        mapOf("appClass" to appClass, "appStatus" to appStatus, "containForbidden" to containForbidden, "pageNo" to pageNo, "pageSize" to pageSize)
    )

    fun fetchFavoriteApplets(
        config: String, userId: String?, encryptUserId: String?, pageNo: Int, pageSize: Int
    ): ApiCall<ApiResponse<FavoriteAppletListResp>> = post(
        config, "runtime/applet/favorite",
        mapOf("userId" to userId, "encryptUserId" to encryptUserId, "pageNo" to pageNo, "pageSize" to pageSize)
    )

    fun parseQrCode(config: String, qrCode: String): ApiCall<ApiResponse<ParsedAppletInfo>> =
        post(config, "runtime/qrcode/parse", mapOf("qrCode" to qrCode))

    fun requestPrivacySetting(config: String, appId: String): ApiCall<ApiResponse<PrivacySetting?>> =
        post(config, "runtime/applet/privacy", mapOf("appId" to appId))

    fun getReportConfig(config: String, deviceInfo: String): ApiCall<ApiResponse<ReportConfig>> =
        post(config, "runtime/report/config", mapOf("deviceInfo" to deviceInfo))

    /** Uploads a store's recorded events (each one's JSON, with its kind and time). */
    fun reportEvents(config: String, events: List<Map<String, Any?>>): ApiCall<ApiResponse<Any>> =
        post(config, "runtime/report/events", mapOf("events" to events))

    /**
     * reified plus the anonymous TypeToken captures the full generic type, such as
     * ApiResponse<FinApplet>, so ApiCall can parse the body into it. Without inline, T would be
     * erased.
     */
    private inline fun <reified T> post(config: String, path: String, params: Map<String, Any?>): ApiCall<T> {
        // The config is parsed on every call, and a Gson parse error is thrown to the caller when
        // the call is built.
        val store = gSon.fromJson(config, FinStoreConfig::class.java)
        val url = store.apiServer.trimEnd('/') + "/" + (store.apiPrefix.trim('/').let { if (it.isEmpty()) "" else "$it/" }) + path
        val request = Request.Builder().url(url)
            .header("mop-sdk-key", store.sdkKey)
            .header("mop-sdk-fingerprint", store.fingerprint)
            .header("mop-encryption-type", store.cryptType)
            .post(gSon.toJson(params.filterValues { it != null }).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // newCall only prepares the request; nothing goes over the network until ApiCall runs it.
        return ApiCall(client.newCall(request), object : TypeToken<T>() {}.type)
    }
}
