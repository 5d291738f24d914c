package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.http.client.ApiResult
import com.syvonix.lib.applet.modules.common.gSon

/**
 * A failed request to the applet server: the HTTP status, and the error code and message of the
 * reply's body when it has them.
 */
class ApiError(
    val errorCode: Int,
    val error: String,
    val errorMsg: String,
    val bodyError: String
) {

    /** The code callers report: the server's, or 12000 when the request never got an answer. */
    fun getErrorLocalCode(context: Context): Int = if (errorCode > 0) errorCode else 12000

    fun getErrorTitle(context: Context): String = context.getString(R.string.fin_applet_loading_failed_tip_without_message)

    fun getErrorMsg(context: Context): String =
        errorMsg.ifBlank { bodyError.ifBlank { context.getString(R.string.fin_applet_error_code_net_work_error) } }

    override fun toString() = "ApiError(code=$errorCode, error=$error, msg=$errorMsg)"

    companion object {
        @JvmStatic
        fun convert(response: ApiResult<*>): ApiError {
            val body = response.errorBody.orEmpty()
            val parsed = try {
                gSon.fromJson(body, ApiResponse::class.java)
            } catch (e: Exception) {
                null
            }
            return ApiError(response.code, parsed?.errcode.orEmpty(), parsed?.error.orEmpty(), body)
        }

        @JvmStatic
        fun withError(message: String?, code: Int): ApiError = ApiError(code, "", message.orEmpty(), "")

        /** Codes of the server's own refusals (4xx, 5xx) are shown to the user. */
        @JvmStatic
        fun isNeedAlert(code: Int): Boolean = code in 400..599
    }
}
