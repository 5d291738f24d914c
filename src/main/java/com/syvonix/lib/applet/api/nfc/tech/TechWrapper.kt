package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefRecord
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.tech.NfcTech.Callback2

/**
 * Base class for the per-technology wrappers. These overrides only forward to the NfcTech
 * defaults, so each subclass replaces just the calls its technology supports.
 */
abstract class TechWrapper<T : TagTechnology > : NfcTech<T> {

    override fun writeNdef(records: Array<NdefRecord>, callback: Callback2<Unit>) {
        super.writeNdef(records, callback)
    }

    override fun getHistoricalBytes(callback: Callback2<ByteArray>) {
        super.getHistoricalBytes(callback)
    }

    override fun getTimeout(callback: Callback2<Short>) {
        super.getTimeout(callback)
    }

    override fun reset(callback: Callback2<ByteArray>) {
        super.reset(callback)
    }

    /**
     * This is private and changed only in connect2 and close2. Because isConnected is final,
     * subclasses cannot report a state other than this flag.
     */
    private var connected = false

    final override val isConnected: Boolean
        get() = connected

    override fun connect2(callback: Callback2<Unit>) {
        super.connect2(object : Callback2<Unit> {
            override fun onSuccess(result: Unit) {
                connected = true
                callback.onSuccess(result)
            }

            override fun onFail(code: NfcErrorCode, msg: String?) = callback.onFail(code, msg)
        })
    }

    // Tracks the connection state from the result of the default implementation.
    override fun close2(callback: Callback2<Unit>) {
        super.close2(object : Callback2<Unit> {
            override fun onSuccess(data: Unit) {
                connected = false
                callback.onSuccess(data)
            }

            override fun onFail(code: NfcErrorCode, msg: String?) {
                connected = false
                callback.onFail(code, msg)
            }
        })
    }

    override fun getAtqa2(callback: Callback2<ByteArray>) {
        super.getAtqa2(callback)
    }
}
