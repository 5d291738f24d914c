/*
 * Extension helpers that turn an NFC Tag or NdefMessage into JSON, with byte fields as Base64
 * without line breaks. tagToJson builds its tech list from getSupportedTechs, which keeps only
 * tech class names that NfcTech.techNames maps to a non-empty name.
 */
package com.syvonix.lib.applet.api.nfc.utils

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import org.json.JSONArray
import org.json.JSONObject


    fun NdefMessage.recordsToJson(): JSONArray {
        return JSONArray().apply {
            records.forEach { record ->
                put(JSONObject().apply {
                    put("id", Base64.encodeToString(record.id, Base64.NO_WRAP))
                    put("type", Base64.encodeToString(record.type, Base64.NO_WRAP))
                    put("payload", Base64.encodeToString(record.payload, Base64.NO_WRAP))
                    put("tnf", record.tnf)
                })
            }
        }
    }

    fun Tag.tagToJson(): JSONObject {
        val jsonArray = JSONArray()
        getSupportedTechs().forEach { techName ->
            jsonArray.put(techName)
        }
        return JSONObject().apply {
            put("id", Base64.encodeToString(id, Base64.NO_WRAP))
            put("techs", jsonArray)
        }
    }

    /**
     * Tech classes missing from the map or mapped to an empty name are dropped, so the result can
     * be shorter than techList or empty.
     */
    fun Tag.getSupportedTechs(): Array<String> {
                val list = mutableListOf<String>()
        techList.forEach { tech ->
            NfcTech.techNames[tech]?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
        }
        return list.toTypedArray()
    }

    fun Tag.supportsNdef(): Boolean {
        // Matches the full class name, the form in which techList reports each tech.
        return techList.contains(Ndef::class.java.name)
    }
