/*
 * Exposes an Android Ndef through TechWrapper, with writeNdef as the only operation that talks to
 * the tag. Timeout, raw transceive, maximum length and historical bytes fail at once with
 * FUNCTION_NOT_SUPPORT, without touching tech. Instances come only from Factory.fromTag.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog

internal class NdefWrapper private constructor(override val tech: Ndef) : TechWrapper<Ndef>() {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    override fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) {
        try {
            // All records are written as one NdefMessage in a single call.
            tech.writeNdefMessage(NdefMessage(records))
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("NdefWrapper", null, e)
            // The elvis fallback means msg here is never null, unlike in the other wrappers.
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message ?: "")
        }
    }

    override fun getMaxTransceiveLength(callback: Callback<Int>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    /**
     * This class does not provide a UID, so getHistoricalBytes always fails with FUNCTION_NOT_SUPPORT.
     */
    override fun getHistoricalBytes(callback: Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    companion object Factory {

        /**
         * Returns null for tags that Ndef.get does not accept.
         */
        fun fromTag(tag: Tag): NdefWrapper? = Ndef.get(tag)?.let(::NdefWrapper)
    }
}
