/*
 * Adapts an Android NfcV handle to the NfcTech callback interface in the same way as the NFC-B
 * wrapper; Factory.fromTag returns null when the tag lacks NFC-V.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.NfcV
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcVWrapper private constructor(
    override val tech: NfcV
) : TechWrapper<NfcV>() {

    // No timeout to configure for this tech; report success.
    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            // A failure here is printed, logged under the NfcVWrapper tag and reported as
            // SYSTEM_INTERNAL_ERROR.
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcVWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(data: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // NfcV.transceive blocks on tag I/O, so it runs in AsyncChain; an exception such as a lost
        // tag becomes SYSTEM_INTERNAL_ERROR carrying its message.
        AsyncChain.doAsync { tech.transceive(data) }
            .onSuccess { result -> callback.onSuccess(result) }
            .onError { t -> callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message) }
            .execute()
    }

    companion object Factory {

        fun fromTag(tag: Tag?): NfcVWrapper? {
            return NfcV.get(tag)?.let(::NfcVWrapper)
        }
    }
}
