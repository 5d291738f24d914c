/*
 * Decoding runs as a blocking request loop in decryptSync, which returns a Result. decrypt wraps
 * that loop in a new thread and delivers the outcome to a FinCallback on the main thread. Stores
 * are tried in list order, and the first reply that is successful and carries data ends the loop.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.utils.MainHandler

/**
 * Reads the start info a QR code or an encrypted link holds: the store servers of the set-up are
 * asked in turn, and the first that knows the code answers.
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    /**
     * Either decryptInfo is set (success) or errorCode and errorMessageRes are set (failure); the
     * private constructor leaves the two factories as the only way to build one.
     */
    class Result private constructor(
        val isSuccess: Boolean,
        val decryptInfo: StartAppletDecryptInfo?,
        val errorCode: Int?,
        val errorMessageRes: Int?
    ) {
        companion object {
            @JvmStatic
            fun success(info: StartAppletDecryptInfo) = Result(true, info, null, null)

            @JvmStatic
            fun failure(code: Int, messageRes: Int) = Result(false, null, code, messageRes)
        }
    }

    /** Asks the servers on this thread (not the main one). */
    @JvmOverloads
    fun decryptSync(code: String?, configs: List<FinStoreConfig>? = finAppConfig.finStoreConfigs): Result {
        // A null, empty or whitespace-only code fails at once with 11005 and sends no request; the
        // same code and message come back when every store fails.
        if (code.isNullOrBlank()) return Result.failure(11005, R.string.fin_applet_error_code_unknown)
        for (config in configs.orEmpty()) {
            // Any exception from one store is swallowed into null, so that store is just skipped
            // for the next; the store config travels as its JSON text.
            val reply = runCatching { ApiServiceFactory.getApiService().decryptQrCode(gSon.toJson(config), code).execute() }.getOrNull()
            // An unsuccessful reply, an empty body and null data all move on to the next store.
            val info = reply?.takeIf { it.isSuccessful }?.body()?.data ?: continue
            // Info that names no api server takes the answering store's, so later requests for the
            // applet go to that store.
            if (info.apiServer.isNullOrEmpty()) info.apiServer = config.apiServer
            return Result.success(info)
        }
        return Result.failure(11005, R.string.fin_applet_error_code_unknown)
    }

    /**
     * The context only turns the message resource into text; the callback runs on the main thread,
     * while the blocking requests run on the new thread.
     */
    fun decrypt(context: Context, qrCode: String, configs: List<FinStoreConfig>?, callback: FinCallback<StartAppletDecryptInfo>) {
        Thread {
            val result = decryptSync(qrCode, configs)
            MainHandler.runOnUiThread {
                if (result.isSuccess) callback.onSuccess(result.decryptInfo)
                else callback.onError(result.errorCode ?: 11005, context.getString(result.errorMessageRes ?: R.string.fin_applet_error_code_unknown))
            }
        }.start()
    }
}
