/*
 * Wraps an Android NfcA for the TechWrapper contract and is the only wrapper here that also serves
 * SAK and ATQA. The timeout setter and the SAK, ATQA and maximum-length getters act on tech
 * directly in try/catch, logging and then reporting SYSTEM_INTERNAL_ERROR on failure. Transceive
 * goes through AsyncChain. Instances come from Factory.fromTag.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.NfcA
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class NfcAWrapper private constructor(override val tech: NfcA) : TechWrapper<NfcA>() {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("NfcAWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        AsyncChain.doAsync { tech.transceive(bytes) }
                .onSuccess { callback.onSuccess(it) }
                .onError {
                    // Unlike the other wrappers, this error path logs the throwable to FLog before
                    // reporting it, so failed NfcA exchanges leave a log entry.
                    FLog.w("NfcAWrapper", null, it)
                    callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message)
                }
                .execute()
    }

    /**
     * The platform's sak value is passed to the callback as-is, with no conversion.
     */
    override fun getSak(callback: Callback<Short>) {
        try {
            callback.onSuccess(tech.sak)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("NfcAWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun getAtqa(callback: Callback<ByteArray>) {
        try {
            callback.onSuccess(tech.atqa)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("NfcAWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("NfcAWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    companion object Factory {

        /**
         * Null is returned for tags without NfcA support, so callers must handle a missing
         * wrapper.
         */
        fun fromTag(tag: Tag): NfcAWrapper? = NfcA.get(tag)?.let(::NfcAWrapper)
    }
}
