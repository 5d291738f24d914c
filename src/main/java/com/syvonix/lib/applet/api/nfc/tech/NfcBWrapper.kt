/*
 * Adapts an Android NfcB handle to the NfcTech callback interface: Factory.fromTag builds the
 * instance, and each operation reports its outcome through the given callback instead of returning
 * a value or throwing.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.NfcB
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcBWrapper private constructor(
    override val tech: NfcB
) : TechWrapper<NfcB>() {

    // No timeout to configure for this tech; report success.
    override fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>) {
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>) {
        try {
            // Any failure is printed, logged as a warning under this class's tag and reported as
            // SYSTEM_INTERNAL_ERROR with the exception message, which may be null.
            callback.onSuccess(tech.maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcBWrapper", null, t)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive(data: ByteArray, callback: NfcTech.Callback<ByteArray>) {
        // tech.transceive blocks until the tag answers, so it runs inside AsyncChain; errors from
        // it reach onFail without being logged.
        AsyncChain.doAsync { tech.transceive(data) }
            .onSuccess { result -> callback.onSuccess(result) }
            .onError { t -> callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message) }
            .execute()
    }

    companion object Factory {

        fun fromTag(tag: Tag?): NfcBWrapper? {
            return NfcB.get(tag)?.let(::NfcBWrapper)
        }
    }
}
