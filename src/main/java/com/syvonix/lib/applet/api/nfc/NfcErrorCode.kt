/*
 * Maps each NFC API outcome to a numeric errCode and a string resource, and builds the JSON result
 * returned for an API call. OK overrides buildResult to give a success object with errCode 0, so
 * its zero message resource is never looked up. Every other constant uses the default failure
 * builder.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONObject

enum class NfcErrorCode(val code: Int, val messageRes: Int) {
    OK(0, 0) {
        override fun buildResult(context: Context, api: String): JSONObject {
            return apiOk(api).put("errCode", code)
        }
    },
    /**
     * Codes are not in declaration order (USER_NOT_AUTHORIZED 13019 comes before INVALID_PARAMETER
     * 13011), so ordinal can never stand in for code.
     */
    NOT_SUPPORTED(13000, R.string.fin_error_nfc_not_supported),
    IS_OFF(13001, R.string.fin_error_nfc_is_off),
    UNKNOWN_ERROR(13010, R.string.fin_error_nfc_unknown),
    USER_NOT_AUTHORIZED(13019, R.string.fin_error_user_not_authorized),
    INVALID_PARAMETER(13011, R.string.fin_error_invalid_parameter),
    PARSE_NDEF_MSG_FAILED(13012, R.string.fin_error_parse_ndef_msg_failed),

    DISCOVERY_ALREADY_STARTED(13021, R.string.fin_error_nfc_discovery_already_started),
    DISCOVERY_NOT_STARTED(13018, R.string.fin_error_nfc_discovery_not_started),
    TECH_ALREADY_CONNECTED(13022, R.string.fin_error_tech_already_connected),
    TECH_NOT_CONNECTED(13023, R.string.fin_error_tech_not_connected),
    TAG_NOT_DISCOVERED(13013, R.string.fin_error_nfc_tag_not_discovered),
    INVALID_TECH(13014, R.string.fin_error_invalid_tech),
    UNAVAILABLE_TECH(13015, R.string.fin_error_unavailable_tech),
    FUNCTION_NOT_SUPPORT(13024, R.string.fin_error_function_not_support),
    SYSTEM_INTERNAL_ERROR(13017, R.string.fin_error_system_internal_error),
    CONNECT_FAIL(13016, R.string.fin_error_connect_fail);

    /**
     * The failure message is a colon followed by the localized text. For example,
     * INVALID_PARAMETER for api X gives apiFail(X, ":" plus its text) with errCode 13011.
     */
    open fun buildResult(context: Context, api: String): JSONObject {
        return apiFail(api, ":" + context.getString(messageRes)).put("errCode", code)
    }
}
