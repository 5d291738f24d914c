package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback2
import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcFWrapper private constructor(
    override val tech: NfcF
) : TechWrapper<NfcF>() {

    override fun setTimeout2(timeout: Int, callback: NfcTech.Callback2<Unit>) {
        // If onSuccess itself throws, the catch also reports the same call through onFail.
        try {
            // The value is in milliseconds and governs transceive. Of the three wrappers, only
            // NFC-F passes a timeout through.
            tech.setTimeout(timeout)
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun getMaxTransceiveLength2(callback: NfcTech.Callback2<Int>) {
        try {
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcFWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive2(data: ByteArray, callback: NfcTech.Callback2<ByteArray>) {
        AsyncChain.doAsync { tech.transceive(data) }
            .onSuccess { result -> callback.onSuccess(result) }
            .onError { t -> callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message) }
            .execute()
    }

    companion object Factory {

        fun fromTag(tag: Tag?): NfcFWrapper? {
            // Returns null if the tag lacks NFC-F.
            return NfcF.get(tag)?.let(::NfcFWrapper)
        }
    }
}
