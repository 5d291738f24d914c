package com.syvonix.lib.applet.core.verify

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The SDK-key check every applet start passes first: the store's applet server must accept the
 * app's key, secret and licence key (finkey). Only the server's acceptance passes it; no answer,
 * an error or a refusal fails it.
 */
object ConfigVerifier {

    private const val TAG = "ConfigVerifier"
    private const val TIMEOUT_SECONDS = 4L

    private val executor = Executors.newCachedThreadPool()

    /** The last answer of each store's server (by apiServer), which offline starts rely on. */
    private val accepted = ConcurrentHashMap<String, Boolean>()

    /** Asks the store's server now (the start waits for its answer, at most 4 s: the main thread may wait). */
    @JvmStatic
    fun checkInit(
        context: Context,
        storeConfig: FinStoreConfig,
        handler: FinAppConfig.InitConfigVerifyHandler?,
        finkey: String?
    ): Boolean {
        val verdict = try {
            executor.submit<Pair<Boolean, String?>> { verify(storeConfig, finkey) }.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            FLog.e(TAG, "verify ${storeConfig.apiServer}", e)
            false to e.message
        }
        accepted[storeConfig.apiServer] = verdict.first
        if (!verdict.first) handler?.onVerifyFailed(storeConfig, 10000, verdict.second)
        return verdict.first
    }

    /** Applets from local files: the store's server must have accepted the key before. */
    @JvmStatic
    fun checkOfflineInit(
        context: Context,
        storeConfig: FinStoreConfig,
        handler: FinAppConfig.InitConfigVerifyHandler?,
        finkey: String?
    ): Boolean {
        val ok = !finkey.isNullOrEmpty() && accepted[storeConfig.apiServer] == true
        if (!ok) handler?.onVerifyFailed(storeConfig, 11001, null)
        return ok
    }

    private fun verify(storeConfig: FinStoreConfig, finkey: String?): Pair<Boolean, String?> {
        val result = ApiServiceFactory.getApiService().verifySdk(gSon.toJson(storeConfig), finkey).execute()
        return if (result.isSuccessful) true to null else false to result.errorBody
    }
}
