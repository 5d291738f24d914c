/*
 * Presents an Android MifareUltralight through the TechWrapper callbacks, following the same
 * pattern as the other wrappers. Timeout and maximum length are handled in place inside try/catch,
 * and transceive goes through AsyncChain. Getters this class does not override fall back to the
 * NfcTech defaults through TechWrapper.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class MifareUltralightWrapper private constructor(override val tech: MifareUltralight)
    : TechWrapper<MifareUltralight>() {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        // An error from the exchange becomes SYSTEM_INTERNAL_ERROR carrying the throwable's
        // message, which may be null.
        AsyncChain.doAsync { tech.transceive(bytes) }
                .onSuccess { callback.onSuccess(it) }
                .onError { callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message) }
                .execute()
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("MifareUltralightWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    companion object Factory {

        /**
         * Gives null instead of throwing when MifareUltralight.get rejects the tag, and the
         * private constructor makes this the only way in.
         */
        fun fromTag(tag: Tag): MifareUltralightWrapper? =
            MifareUltralight.get(tag)?.let(::MifareUltralightWrapper)
    }
}
