/*
 * Defines the callback-based contract shared by the tag technology wrappers. Implementations
 * supply the Android handle, the connection state, timeout setting, transceive and the length
 * query, while connect, close and the optional reads come as defaults. The defaults end every call
 * in onSuccess or onFail, and unsupported features fail with FUNCTION_NOT_SUPPORT.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefRecord
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.modules.log.FLog

interface NfcTech<T : TagTechnology> {

    companion object {
        /**
         * Keys are fully qualified Android class names, so android.nfc.tech.NfcB maps to NFC-B;
         * techName depends on this map covering every tech a wrapper holds.
         */
        val techNames = mapOf(
            IsoDep::class.java.name to "ISO-DEP",
            MifareClassic::class.java.name to "MIFARE Classic",
            MifareUltralight::class.java.name to "MIFARE Ultralight",
            Ndef::class.java.name to "NDEF",
            NfcA::class.java.name to "NFC-A",
            NfcB::class.java.name to "NFC-B",
            NfcF::class.java.name to "NFC-F",
            NfcV::class.java.name to "NFC-V"
        )
    }

    interface Callback<T> {
        fun onSuccess(result: T)
        /**
         * msg defaults to an empty string, so calls that omit it, such as the already-connected
         * case, send "" while caught errors send t.message, which may be null.
         */
        fun onFail(code: NfcErrorCode, msg: String? = "")
    }

    val tech: T

    /**
     * Looks up the runtime class of tech; a class missing from techNames makes requireNotNull
     * throw IllegalArgumentException naming that class.
     */
    val techName: String
        get() = requireNotNull(techNames[tech.javaClass.name]) {
            "Unknown NFC tech(${tech.javaClass.name})"
        }

    val isConnected: Boolean

    fun setTimeout(timeout: Int, callback: NfcTech.Callback<Unit>)

    fun connect(callback: NfcTech.Callback<Unit>) {
        try {
            // A second connect is refused with TECH_ALREADY_CONNECTED before tech.connect runs, so
            // the Android handle is never connected twice through this path.
            if (isConnected) {
                callback.onFail(NfcErrorCode.TECH_ALREADY_CONNECTED)
                return
            }
            tech.connect()
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcTechWrapper", t.message)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    /**
     * Unlike connect, this makes no isConnected check before closing.
     */
    fun close(callback: NfcTech.Callback<Unit>) {
        try {
            tech.close()
            callback.onSuccess(Unit)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcTechWrapper", t.message)
            callback.onFail(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    fun writeNdef(records: Array<NdefRecord>, callback: NfcTech.Callback<Unit>) {
        // This and the defaults below fail at once with FUNCTION_NOT_SUPPORT; an implementation
        // must override a method to offer that feature.
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun transceive(data: ByteArray, callback: NfcTech.Callback<ByteArray>)

    fun getMaxTransceiveLength(callback: NfcTech.Callback<Int>)

    fun getAtqa(callback: NfcTech.Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun reset(callback: NfcTech.Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun getSak(callback: NfcTech.Callback<Short>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun getHistoricalBytes(callback: NfcTech.Callback<ByteArray>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }

    fun getTimeout(callback: NfcTech.Callback<Short>) {
        callback.onFail(NfcErrorCode.FUNCTION_NOT_SUPPORT)
    }
}
