/*
 * Turns an NDEF tag scan into an in-app route. Both onCreate and onNewIntent pass the intent to
 * handleIntent. It reads the tag's NDEF message and looks for a record whose URI starts with the
 * configured router scheme, then hands that URI to UrlRouter. The activity finishes on every path,
 * including errors.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouter

class NfcDispatchActivity : BaseActivity() {

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }
        try {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action) {
                finish()
                return
            }
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag == null) {
                finish()
                return
            }
            val ndef = Ndef.get(tag)
            if (ndef == null) {
                finish()
                return
            }
            // The tag connection is closed in finally even when reading throws; a failure while
            // closing is swallowed so it cannot replace the read result or its exception.
            val msg = try {
                ndef.connect()
                ndef.ndefMessage
            } finally {
                runCatching { ndef.close() }
            }
            val scheme = getString(R.string.fin_applet_router_url_scheme)
            msg.records.forEach {
                val url = it.toUri()
                val uriString = url.toString()
                // The prefix check ignores case, and only the first matching record is routed
                // because the method returns right after it.
                if (uriString.startsWith(scheme, true)) {
                    UrlRouter(this, scheme).route(uriString)
                    finish()
                    return
                }
            }
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
}
