/*
 * Connects a host's script calls to Android NFC. `invoke` routes each event name to a handler, and
 * every answer goes back through `ICallback` as a success or failure JSON object. Tag discovery
 * uses foreground dispatch to the host activity. `startNFCDiscovery` turns it on, `onPause` and
 * `onResume` switch it off and on while `discoveryStarted` is set, and `onNewIntent` turns each
 * tag intent into an `onNFCDiscovered` message. The scanned `Tag` is kept in `lastTag` and the
 * chosen technology wrapper in `activeTech`; `runWithTech` requires both before any tech call, so
 * a tag must be discovered and a tech created (usually by `NFCConnect`) first.
 */
package com.syvonix.lib.applet.api.nfc

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.utils.getSupportedTechs
import com.syvonix.lib.applet.api.nfc.utils.recordsToJson
import com.syvonix.lib.applet.api.nfc.utils.supportsNdef
import com.syvonix.lib.applet.api.nfc.utils.tagToJson
import com.syvonix.lib.applet.api.nfc.tech.IsoDepWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareClassicWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareUltralightWrapper
import com.syvonix.lib.applet.api.nfc.tech.NdefWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcAWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcBWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcFWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import com.syvonix.lib.applet.api.nfc.tech.NfcVWrapper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host's activity supplies the context through `BaseApi`, and it is also the target of every
 * dispatch intent built below.
 */
class NfcApi(
    private val host: Host
) : BaseApi(host.activity) {


    /**
     * The intent points at the host activity's own class with SINGLE_TOP, so a scanned tag reaches
     * the running instance through `onNewIntent` instead of starting a new activity.
     */
    private val intent by lazy {
        Intent(context, host.activity.javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    /**
     * Null when the device has no NFC hardware; `checkNfcSupport`, `runWithAdapter` and the
     * dispatch helpers all test for that null instead of failing.
     */
    private val nfcAdapter by lazy {
        NfcAdapter.getDefaultAdapter(context)
    }

    /**
     * FLAG_MUTABLE is needed because the system adds the tag extras to this intent when it
     * dispatches a scan.
     */
    private val pendingIntent by lazy {
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        // Only this `PendingIntent` is kept and returned; the helper calls on either side get the
        // same arguments.
        val activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        PushAutoTrackHelper.hookPendingIntentGetActivity(activity, context, 0, intent, PendingIntent.FLAG_MUTABLE)
        activity
    }

    /**
     * Written only by `startDiscovery` and `stopDiscovery`; the lifecycle callbacks read it so
     * that dispatch follows pause and resume only while discovery is on.
     */
    private var discoveryStarted = false

    private fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(host.activity)
    }

    private fun enableForegroundDispatch() {
        // Null intent filters and tech lists mean that any tag scanned while the activity is in
        // the foreground is sent to it.
        nfcAdapter?.enableForegroundDispatch(host.activity, pendingIntent, null, null)
    }

    /**
     * Reports only whether NFC hardware exists, not whether NFC is switched on; `runWithAdapter`
     * also checks `isEnabled`.
     */
    private fun checkNfcSupport(callback: ICallback?) {
        if (nfcAdapter == null) {
            callback?.onFail(apiFail("isSupportNFC"))
        } else {
            callback?.onSuccess(apiOk("isSupportNFC"))
        }
    }

    /**
     * The first eight names are the same strings that `createTech` accepts as a `tech` parameter.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "ISO-DEP",
            "MIFARE Classic",
            "MIFARE Ultralight",
            "NDEF",
            "NFC-A",
            "NFC-B",
            "NFC-F",
            "NFC-V",
            "isSupportNFC",
            "startNFCDiscovery",
            "stopNFCDiscovery",
            "NFCConnect",
            "NFCClose",
            "NFCGetHistoricalBytes",
            "NFCGetAtqa",
            "NFCGetMaxTransceiveLength",
            "NFCGetSak",
            "isNFCTechConnected",
            "NFCSetTimeout",
            "NFCTransceive",
            "writeNdefMessage"
        )
    }

    /**
     * Any `Throwable` raised while handling an event, such as a bad Base64 string, ends in the
     * catch below and is answered with UNKNOWN_ERROR.
     */
    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        try {
            when (event) {
                "isSupportNFC" -> checkNfcSupport(callback)
                "startNFCDiscovery" -> startDiscovery(callback)
                "stopNFCDiscovery" -> stopDiscovery(callback)
                "NFCConnect" -> {
                    // `optString` returns an empty string for a missing key, so the empty check
                    // also covers an absent `tech`.
                    val tech = params.optString("tech")
                    if (tech.isNullOrEmpty()) {
                        callback.onFail()
                        return
                    }
                    // Asking again for the tech that is already connected fails with
                    // TECH_ALREADY_CONNECTED. The same name while disconnected falls through, and
                    // a new wrapper replaces the old one.
                    if (tech == activeTech?.techName) {
                        if (activeTech?.isConnected == true) {
                            callback.onFail(
                                NfcErrorCode.TECH_ALREADY_CONNECTED.buildResult(
                                    context,
                                    event
                                )
                            )
                            return
                        }
                    }
                    // createTech has answered the failure itself.
                    val t = createTech(event, tech, callback) ?: return
                    // A different tech that is still connected is closed first. Its close result
                    // goes to a callback with no host callback, so nobody is told; the new wrapper
                    // then becomes active and `connect` answers the caller.
                    if (activeTech?.isConnected == true) {
                        activeTech?.close(createResultCallback("NFCClose", null, null))
                    }
                    activeTech = t
                    connect(callback)
                }
                "NFCClose" -> close(callback)
                "isNFCTechConnected" -> isTechConnected(callback)
                "NFCGetSak" -> {
                    getSak(callback)
                }
                "NFCGetAtqa" -> {
                    getAtqa(callback)
                }
                "writeNdefMessage" -> {
                    // `optJSONArray` yields null when the key is missing or does not hold an
                    // array.
                    val uris = params.optJSONArray("uris")
                    val texts = params.optJSONArray("texts")
                    val records = params.optJSONArray("records")
                    if (uris == null && texts == null && records == null) {
                        callback.onFail(
                            NfcErrorCode.INVALID_PARAMETER.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    // Only the first non-empty array among uris, texts and records is written
                    val array = arrayOf(uris, texts, records).firstOrNull { it != null && it.length() > 0 }
                    if (array == null) {
                        callback.onFail(
                            NfcErrorCode.PARSE_NDEF_MSG_FAILED.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    val ndefRecords = when (array) {
                        uris -> Array(array.length()) { i ->
                            val uri = array.optString(i)
                            NdefRecord.createUri(uri)
                        }
                        texts -> Array(array.length()) { i ->
                            val text = array.optString(i)
                            // A null language makes the platform use the device's default locale
                            // for the text record.
                            NdefRecord.createTextRecord(null, text)
                        }
                        records -> {
                            // Every built record uses TNF_WELL_KNOWN, whatever the input holds. An
                            // entry that is not a JSON object gives a null `record`, and the
                            // exception that follows ends in the UNKNOWN_ERROR answer.
                            Array(array.length()) { i ->
                                val record = array.optJSONObject(i)
                                val id = record.optString("id")
                                val id2 = Base64.decode(id, Base64.NO_WRAP)
                                val type = record.optString("type")
                                val type2 = Base64.decode(type, Base64.NO_WRAP)
                                val payload = record.optString("payload")
                                val payload2 = Base64.decode(payload, Base64.NO_WRAP)
                                NdefRecord(
                                    NdefRecord.TNF_WELL_KNOWN,
                                    type2,
                                    id2,
                                    payload2
                                )
                            }
                        }
                        else -> null
                    }
                    // Only the `else` branch yields null, since `array` was chosen from these same
                    // three values.
                    if (ndefRecords == null) {
                        callback.onFail(
                            NfcErrorCode.PARSE_NDEF_MSG_FAILED.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    writeNdef(ndefRecords, callback)
                }
                "NFCGetMaxTransceiveLength" -> {
                    val tech = params.optString("tech")
                    if (tech.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    // activeTech is replaced on every call. If createTech fails it has already
                    // answered, and activeTech is left as it was.
                    activeTech = createTech(event, tech, callback) ?: return
                    // The wrapper just created by `createTech` is the one queried, through
                    // `runWithTech`.
                    getMaxTransceiveLength(callback)
                }
                "NFCSetTimeout" -> {
                    val tech = params.optString("tech")
                    if (tech.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    activeTech = createTech(event, tech, callback) ?: return
                    // `optInt` gives 0 when `timeout` is absent or not a number, and that 0 is
                    // passed on as is.
                    val timeout = params.optInt("timeout")
                    setTimeout(timeout, callback)
                }
                "NFCTransceive" -> {
                    val tech = params.optString("tech")
                    if (tech.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    activeTech = createTech(event, tech, callback) ?: return
                    val d = params.optString("data")
                    if (d.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_PARAMETER.buildResult(
                                context,
                                event
                            )
                        )
                        return
                    }
                    // NO_WRAP decoding throws on malformed input, and the catch below answers it
                    // as UNKNOWN_ERROR.
                    val data = Base64.decode(d, Base64.NO_WRAP)
                    transceive(data, callback)
                }
                "NFCGetHistoricalBytes" -> {
                    getHistoricalBytes(callback)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // Logged under the same tag string as `TAG` in the companion.
            FLog.w("NfcModule", null, t)
            callback.onFail(NfcErrorCode.UNKNOWN_ERROR.buildResult(context, event))
        }
    }

    /**
     * Only the three NFC discovery actions are handled; any other intent leaves `lastTag` and
     * `activeTech` as they were.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        val action = intent.action ?: return
        if (action in arrayOf(
                NfcAdapter.ACTION_TAG_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED,
                NfcAdapter.ACTION_NDEF_DISCOVERED
            )
        ) {
            // Both are cleared before parsing, so no wrapper made for an earlier tag can be used
            // on the new one. If the intent has no tag extra, `lastTag` stays null and tech calls
            // fail with TAG_NOT_DISCOVERED.
            lastTag = null
            activeTech = null
            onTagDiscovered(intent)
        }
    }

    /**
     * Foreground dispatch may only be active while the activity is resumed, so it is switched off
     * here and on again in `onResume`, but only while discovery is on.
     */
    override fun onPause() {
        super.onPause()
        if (discoveryStarted) {
            disableForegroundDispatch()
        }
    }

    override fun onResume() {
        super.onResume()
        if (discoveryStarted) {
            enableForegroundDispatch()
        }
    }


    /**
     * Set only at the end of `onTagDiscovered` and cleared by `onNewIntent`; every tech creation
     * reads it.
     */
    private var lastTag: Tag? = null

    /**
     * The single wrapper that all tech calls act on. It is replaced by `createTech` results and
     * the NFC-A default, and cleared by a successful close or a new tag.
     */
    private var activeTech: NfcTech<*>? = null

    /**
     * The wrapper's raw bytes are returned Base64-encoded without line breaks under `histBytes`.
     */
    private fun getHistoricalBytes(callback: ICallback?) {
        runWithTech("NFCGetHistoricalBytes", callback) {
            it.getHistoricalBytes(createResultCallback("NFCGetHistoricalBytes", callback) { obj, histBytes ->
                obj.put("histBytes", Base64.encodeToString(histBytes, Base64.NO_WRAP))
            })
        }
    }

    /**
     * When a tag is known but no tech is active, an NFC-A wrapper is made from the tag, so SAK can
     * be read without `NFCConnect`. An existing `activeTech` is used as it is, whatever its type.
     */
    private fun getSak(callback: ICallback?) {
        val tag = lastTag
        if (tag != null) {
            if (activeTech == null) {
                activeTech = NfcAWrapper.fromTag(tag)
            }
        }
        runWithTech("NFCGetSak", callback) {
            it.getSak(createResultCallback("NFCGetSak", callback) { obj, sak ->
                obj.put("sak", sak)
            })
        }
    }

    /**
     * Uses the same NFC-A default as `getSak`; the ATQA bytes come back Base64-encoded under
     * `atqa`.
     */
    private fun getAtqa(callback: ICallback?) {
        val tag = lastTag
        if (tag != null) {
            if (activeTech == null) {
                activeTech = NfcAWrapper.fromTag(tag)
            }
        }
        runWithTech("NFCGetAtqa", callback) {
            it.getAtqa(createResultCallback("NFCGetAtqa", callback) { obj, atqa ->
                obj.put("atqa", Base64.encodeToString(atqa, Base64.NO_WRAP))
            })
        }
    }

    private fun getMaxTransceiveLength(callback: ICallback?) {
        runWithTech("NFCGetMaxTransceiveLength", callback) {
            it.getMaxTransceiveLength(createResultCallback("NFCGetMaxTransceiveLength", callback) { obj, len ->
                obj.put("length", len)
            })
        }
    }

    private fun setTimeout(timeout: Int, callback: ICallback?) {
        runWithTech("NFCSetTimeout", callback) {
            it.setTimeout(timeout, createResultCallback("NFCSetTimeout", callback, null))
        }
    }

    /**
     * The lambda's `data` parameter shadows the outgoing bytes; it holds the tag's response, which
     * is returned Base64-encoded.
     */
    private fun transceive(data: ByteArray, callback: ICallback?) {
        runWithTech("NFCTransceive", callback) {
            it.transceive(data, createResultCallback("NFCTransceive", callback) { obj, data ->
                obj.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            })
        }
    }

    private fun writeNdef(records: Array<NdefRecord>, callback: ICallback?) {
        runWithTech("writeNdefMessage", callback) {
            it.writeNdef(records, createResultCallback("writeNdefMessage", callback, null))
        }
    }

    private fun connect(callback: ICallback?) {
        runWithTech("NFCConnect", callback) {
            it.connect(createResultCallback("NFCConnect", callback, null))
        }
    }

    /**
     * `activeTech` is cleared only when the wrapper reports success. A failed close leaves it in
     * place, so `isNFCTechConnected` and later calls still reach it.
     */
    private fun close(callback: ICallback?) {
        runWithTech("NFCClose", callback) {
            it.close(createResultCallback("NFCClose", callback) { _, _ ->
                activeTech = null
            })
        }
    }

    /**
     * Answers at once from the wrapper's `isConnected` flag without going through a result
     * callback.
     */
    private fun isTechConnected(callback: ICallback?) {
        runWithTech("isNFCTechConnected", callback) {
            callback?.onSuccess(apiOk("isNFCTechConnected").put("connected", it.isConnected))
        }
    }

    /**
     * `runWithAdapter` first rules out missing hardware and NFC being off. A second start fails
     * with DISCOVERY_ALREADY_STARTED without enabling dispatch again.
     */
    private fun startDiscovery(callback: ICallback?) {
        runWithAdapter("startNFCDiscovery", callback) {
            if (discoveryStarted) {
                callback?.onFail(
                    NfcErrorCode.DISCOVERY_ALREADY_STARTED.buildResult(
                        context,
                        "startNFCDiscovery"
                    )
                )
                return@runWithAdapter
            }
            enableForegroundDispatch()
            // Set after `enableForegroundDispatch`; if that call throws, the flag stays false and
            // the exception goes to the catch in `invoke`.
            discoveryStarted = true
            callback?.onSuccess(NfcErrorCode.OK.buildResult(context, "startNFCDiscovery"))
        }
    }

    /**
     * Stopping when not started fails with DISCOVERY_NOT_STARTED; otherwise dispatch is disabled
     * and the flag cleared, so `onResume` will not turn it back on.
     */
    private fun stopDiscovery(callback: ICallback?) {
        runWithAdapter("stopNFCDiscovery", callback) {
            if (!discoveryStarted) {
                callback?.onFail(
                    NfcErrorCode.DISCOVERY_NOT_STARTED.buildResult(
                        context,
                        "stopNFCDiscovery"
                    )
                )
                return@runWithAdapter
            }
            disableForegroundDispatch()
            discoveryStarted = false
            callback?.onSuccess(NfcErrorCode.OK.buildResult(context, "stopNFCDiscovery"))
        }
    }

    /**
     * Calls on this instance are serialized, so two tag intents cannot interleave their connect,
     * read and close on the `Ndef` handle.
     */
    @Synchronized
    private fun onTagDiscovered(intent: Intent) {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        val obj = tag.tagToJson()
        if (tag.supportsNdef()) {
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                try {
                    // A connect failure is logged below, and the event is still sent without
                    // messages.
                    ndef.connect()
                    // An empty NDEF tag can give a null message, and then no `messages` key is
                    // added. When present, the single message is wrapped in a one-element array.
                    ndef.ndefMessage?.let {
                        val array = JSONArray()
                        array.put(it.recordsToJson())
                        obj.put("messages", array)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    FLog.w(TAG, null, e)
                } finally {
                    // The handle is closed even after a failed connect or read.
                    ndef.close()
                }
            }
        }
        // The script is told about the tag before `lastTag` is set, so a tech call made during
        // this send still sees the cleared state.
        host.sendToServiceJSBridge("onNFCDiscovered", obj.toString(), 0)
        lastTag = tag
    }

    /**
     * Performs three checks in order: a tag exists, the tag lists the requested tech, and the name
     * maps to a wrapper. For example, a tag listing NFC-A and MIFARE Ultralight asked for
     * "ISO-DEP" fails with UNAVAILABLE_TECH.
     */
    private fun createTech(event: String, tech: String, callback: ICallback?): NfcTech<*>? {
        val tag = lastTag
        if (tag == null) {
            callback?.onFail(
                NfcErrorCode.TAG_NOT_DISCOVERED.buildResult(
                    context,
                    event
                )
            )
            return null
        }
        val supportedTechs = tag.getSupportedTechs()
        if (!supportedTechs.contains(tech)) {
            callback?.onFail(
                NfcErrorCode.UNAVAILABLE_TECH.buildResult(
                    context,
                    event
                )
            )
            return null
        }
        val t = when (tech) {
            "ISO-DEP" -> IsoDepWrapper.fromTag(tag)
            "MIFARE Classic" -> MifareClassicWrapper.fromTag(tag)
            "MIFARE Ultralight" -> MifareUltralightWrapper.fromTag(tag)
            "NDEF" -> NdefWrapper.fromTag(tag)
            "NFC-A" -> NfcAWrapper.fromTag(tag)
            "NFC-B" -> NfcBWrapper.fromTag(tag)
            "NFC-F" -> NfcFWrapper.fromTag(tag)
            "NFC-V" -> NfcVWrapper.fromTag(tag)
            else -> null
        }
        // A null result, whether from an unmapped name or from `fromTag`, is reported as
        // INVALID_TECH and returned, so callers stop with `?: return`.
        if (t == null) {
            callback?.onFail(NfcErrorCode.INVALID_TECH.buildResult(context, event))
        }
        return t
    }

    /**
     * The tag check comes first, so with no tag the caller gets TAG_NOT_DISCOVERED even when a
     * wrapper exists.
     */
    private fun runWithTech(event: String, callback: ICallback?, block: (NfcTech<*>) -> Unit) {
        if (lastTag == null) {
            callback?.onFail(
                NfcErrorCode.TAG_NOT_DISCOVERED.buildResult(
                    context,
                    event
                )
            )
            return
        }
        // A local copy gives the block a non-null wrapper even if `activeTech` is reassigned while
        // it runs.
        val t = activeTech
        if (t == null) {
            callback?.onFail(
                NfcErrorCode.TECH_NOT_CONNECTED.buildResult(
                    context,
                    event
                )
            )
            return
        }
        block(t)
    }

    /**
     * Adapts a wrapper's typed callback to the host's `ICallback`. With a null `block`, success
     * sends a plain OK result; otherwise `block` adds the typed value to an `apiOk(event)` object
     * before it is sent.
     */
    private fun <T> createResultCallback(
        event: String,
        callback: ICallback?,
        block: ((JSONObject, T) -> Unit)?
    ): NfcTech.Callback<T> {
        return object : NfcTech.Callback<T> {
            override fun onSuccess(data: T) {
                if (block == null) {
                    callback?.onSuccess(NfcErrorCode.OK.buildResult(context, event))
                } else {
                    val obj = apiOk(event)
                    block(obj, data)
                    callback?.onSuccess(obj)
                }
            }

            /**
             * `errMsg` joins the localized message and the detail with a colon. A null detail
             * becomes the text "null", so "Failed" with no detail reads "Failed:null".
             */
            override fun onFail(code: NfcErrorCode, detailText: String?) {
                callback?.onFail(
                    apiFail(event).put("errno", code.code).put(
                        "errMsg",
                        context.getString(code.messageRes) + ":" + detailText
                    )
                )
            }
        }
    }

    /**
     * Two guards run in order: no adapter gives NOT_SUPPORTED, and an adapter that is switched off
     * gives IS_OFF. Only then does `block` run.
     */
    private fun runWithAdapter(event: String, callback: ICallback?, block: (NfcAdapter) -> Unit) {
        val adapter = nfcAdapter
        if (adapter == null) {
            callback?.onFail(NfcErrorCode.NOT_SUPPORTED.buildResult(context, event))
            return
        }
        if (!adapter.isEnabled) {
            callback?.onFail(NfcErrorCode.IS_OFF.buildResult(context, event))
            return
        }
        block(adapter)
    }

    companion object {
        /**
         * Used as the log tag in `onTagDiscovered`.
         */
        private const val TAG = "NfcModule"
    }
}
