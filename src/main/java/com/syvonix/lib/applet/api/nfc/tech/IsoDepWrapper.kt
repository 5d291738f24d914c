/*
 * Adapts an Android IsoDep to the callback-based TechWrapper contract, so every result or error
 * reaches the caller through a Callback rather than a return value or exception. Instances come
 * only from Factory.fromTag, since the constructor is private. The timeout, maximum length and
 * historical bytes are handled inside the calling method, while transceive is handed to
 * AsyncChain.
 */
package com.syvonix.lib.applet.api.nfc.tech

import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback
import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class IsoDepWrapper private constructor(override val tech: IsoDep)
    : TechWrapper<IsoDep>() {

    /**
     * If callback.onSuccess itself throws, the catch below still runs, so the same callback can
     * then also receive onFail.
     */
    override fun setTimeout(timeout: Int, callback: Callback<Unit>) {
        try {
            tech.timeout = timeout
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("IsoDepWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun transceive(bytes: ByteArray, callback: Callback<ByteArray>) {
        // No try/catch is used here; the onError handler maps whatever AsyncChain reports to
        // SYSTEM_INTERNAL_ERROR with the throwable's message, which may be null.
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
            FLog.w("IsoDepWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun getHistoricalBytes(callback: Callback<ByteArray>) {
        try {
            callback.onSuccess(tech.historicalBytes)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w("IsoDepWrapper", null, e)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    companion object Factory {

        /**
         * Returns null when IsoDep.get finds no ISO-DEP support on the tag, so callers must check
         * before use.
         */
        fun fromTag(tag: Tag): IsoDepWrapper? = IsoDep.get(tag)?.let(::IsoDepWrapper)
    }
}
