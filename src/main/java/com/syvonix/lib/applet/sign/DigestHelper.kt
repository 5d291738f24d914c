/*
 * Builds comma-joined strings from a time value and request details, then returns their digest
 * from the CryptoUtils service's messageDigestBySM. That service is fetched lazily through
 * ServiceProvider on the first digest.
 */
package com.syvonix.lib.applet.sign

import com.syvonix.lib.applet.utils.CryptoUtils
import org.json.JSONObject

object DigestHelper {

    private val serviceLazy = lazy(ServiceProvider)
    private val service by serviceLazy

    private fun messageDigest(content: String): String {
        return service.messageDigestBySM(content)
    }

    fun signWithExtra(time: String, extra: String?, traceId: String?): String {
        val str = StringBuilder()
        str.append(time)
        if (extra != null) {
            // Only the JSON key names are appended, never their values, and a string that is not a
            // JSON object throws JSONException. Example: time "100" with {"a":1,"b":2} gives
            // "100,a,b".
            JSONObject(extra).keys().forEach {
                str.append(",")
                str.append(it)
            }
        }
        if (traceId != null) {
            str.append(",")
            str.append(traceId)
        }
        val content = str.toString()
        return messageDigest(content)
    }

    fun signWithObject(time: String, param: Any?): String {
        val str = StringBuilder()
        str.append(time)
        if (param != null) {
            str.append(",")
            // The digest depends on param's hashCode, so it is only as stable as that class's
            // hashCode.
            str.append(param.hashCode())
        }
        val content = str.toString()
        return messageDigest(content)
    }

    fun signWithCode(time: String, extra: String?, code: Int): String {
        return signWithCodes(time, extra, intArrayOf(code))
    }

    fun signWithCodes(time: String, extra: String?, codes: IntArray?): String {
        val str = StringBuilder()
        str.append(time)
        if (extra != null) {
            JSONObject(extra).keys().forEach {
                str.append(",")
                str.append(it)
            }
        }
        codes?.forEach {
            str.append(",")
            // toShort keeps the low 16 bits, so 65537 is appended as 1 and 40000 as -25536.
            str.append(it.toShort())
        }
        val content = str.toString()
        return messageDigest(content)
    }

    private object ServiceProvider : Function0<CryptoUtils> {

        override fun invoke(): CryptoUtils = CryptoUtils.instance.service
    }
}
