/*
 * Serves as the shared base for the tag technology wrappers: it implements NfcTech over an Android
 * TagTechnology and holds the flag that isConnected reports. connect and close call NfcTech's
 * default implementations and wrap the caller's Callback, so the flag is updated before the caller
 * learns the outcome. Optional operations forward to the interface defaults unless a subclass
 * overrides them.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefRecord
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback

abstract class TechWrapper<T : TagTechnology > : NfcTech<T> {

    /**
     * Forwards to the NfcTech default; NdefWrapper overrides it, while the other wrappers here
     * keep this behaviour.
     */
    override fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) {
        super.writeNdef(records, callback)
    }

    override fun getHistoricalBytes(callback: Callback<ByteArray>) {
        super.getHistoricalBytes(callback)
    }

    override fun getTimeout(callback: Callback<Short>) {
        super.getTimeout(callback)
    }

    override fun reset(callback: Callback<ByteArray>) {
        super.reset(callback)
    }

    /**
     * This is private and changed only in connect and close. Because isConnected is final,
     * subclasses cannot report a state other than this flag.
     */
    private var connected = false

    final override val isConnected: Boolean
        get() = connected

    override fun connect(callback: Callback<Unit>) {
        // The flag becomes true only after a successful connect, and a failed connect leaves it
        // unchanged.
        super.connect(object : Callback<Unit> {
            override fun onSuccess(result: Unit) {
                connected = true
                callback.onSuccess(result)
            }

            override fun onFail(code: NfcErrorCode, msg: String?) = callback.onFail(code, msg)
        })
    }

    // Tracks the connection state from the result of the default implementation.
    override fun close(callback: Callback<Unit>) {
        super.close(object : Callback<Unit> {
            override fun onSuccess(data: Unit) {
                connected = false
                callback.onSuccess(data)
            }

            // A failed close still clears the flag, so isConnected reads false after any close
            // attempt.
            override fun onFail(code: NfcErrorCode, msg: String?) {
                connected = false
                callback.onFail(code, msg)
            }
        })
    }

    override fun getAtqa(callback: Callback<ByteArray>) {
        super.getAtqa(callback)
    }
}
