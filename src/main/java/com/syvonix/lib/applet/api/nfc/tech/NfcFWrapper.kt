/*
 * Adapts an Android NfcF handle to the NfcTech callback interface; unlike the NFC-B and NFC-V
 * wrappers, it passes timeouts through to the tag. Factory.fromTag builds the instance, and every
 * operation reports through the given callback.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcFWrapper private constructor(
    override val tech: NfcF
) : TechWrapper<NfcF>() {

    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        try {
            // The timeout reaches NfcF unchanged, in milliseconds; if this throws, the error is
            // printed, logged and reported as SYSTEM_INTERNAL_ERROR with the exception message.
            tech.setTimeout(timeout)
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(data: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // Runs the blocking exchange through AsyncChain; failures go straight to onFail as
        // SYSTEM_INTERNAL_ERROR without logging.
        AsyncChain.doAsync { tech.transceive(data) }
            .onSuccess { result -> callback.onSuccess(result) }
            .onError { t -> callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message) }
            .execute()
    }

    companion object Factory {

        fun fromTag(tag: Tag?): NfcFWrapper? {
            return NfcF.get(tag)?.let(::NfcFWrapper)
        }
    }
}
