package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.http.client.ApiCall
import com.syvonix.lib.applet.http.client.ApiCallback
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiResponse

/**
 * A store's SDK licence, as its applet server grants it: which API servers, how many stores and
 * which devices it covers. Without a licence the server granted, nothing is licensed.
 */
class LicenseConfigManager(private val context: Context, private val storeConfig: FinStoreConfig) {

    /** The licence's terms, or null while the server granted none. */
    @Volatile
    private var license: Map<String, Any?>? = null

    fun interface LicenseConfigListener {
        fun onFinished(localLicenseExists: Boolean, isRemote: Boolean)
    }

    /** Asks the server for the licence; [listener] hears whether one is held afterwards. */
    @JvmOverloads
    fun checkLicense(listener: LicenseConfigListener? = null) {
        ApiServiceFactory.getApiService().getLicense(gSon.toJson(storeConfig), deviceId())
            .enqueue(object : ApiCallback<ApiResponse<Map<String, Any?>>> {
                override fun onResponse(call: ApiCall<ApiResponse<Map<String, Any?>>>, response: ApiResult<ApiResponse<Map<String, Any?>>>) {
                    if (response.isSuccessful) {
                        license = response.body()?.data
                    } else {
                        FLog.w(TAG, "licence refused for ${storeConfig.apiServer}: ${response.errorBody}")
                        license = null
                    }
                    listener?.onFinished(hasLicense(), true)
                }

                override fun onFailure(call: ApiCall<ApiResponse<Map<String, Any?>>>, t: Throwable) {
                    FLog.e(TAG, "licence request failed for ${storeConfig.apiServer}", t)
                    listener?.onFinished(hasLicense(), true)
                }
            })
    }

    fun hasLicense(): Boolean = license != null

    fun isApiUrlValid(): Boolean = (license?.get("apiUrls") as? List<*>)?.contains(storeConfig.apiServer) == true

    fun isAndroidDeviceEnabled(): Boolean = license?.get("androidEnabled") == true

    fun isDeviceAllowed(): Boolean = (license?.get("devices") as? List<*>)?.let { it.isEmpty() || it.contains(deviceId()) } == true

    /** How many stores the licence allows; 0 without one. */
    fun storeCountAllowed(): Int = (license?.get("appStoreNum") as? Number)?.toInt() ?: 0

    @SuppressLint("HardwareIds")
    private fun deviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    companion object {
        private const val TAG = "LicenseConfigManager"
    }
}
