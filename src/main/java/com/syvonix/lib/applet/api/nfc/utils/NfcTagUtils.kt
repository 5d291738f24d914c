package com.syvonix.lib.applet.api.nfc.utils

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import org.json.JSONArray
import org.json.JSONObject

object NfcTagUtils {

    /**
     * id, type and payload are raw bytes, so each is Base64-encoded with NO_WRAP to keep one line
     * per value. tnf stays a plain number.
     */
    @JvmStatic
    fun recordsToJson(message: NdefMessage): JSONArray {
        return JSONArray().apply {
            message.records.forEach { record ->
                put(JSONObject().apply {
                    put("id", Base64.encodeToString(record.id, Base64.NO_WRAP))
                    put("type", Base64.encodeToString(record.type, Base64.NO_WRAP))
                    put("payload", Base64.encodeToString(record.payload, Base64.NO_WRAP))
                    put("tnf", record.tnf)
                })
            }
        }
    }

    @JvmStatic
    fun tagToJson(tag: Tag): JSONObject {
        val jsonArray = JSONArray()
        getSupportedTechs(tag).forEach { techName ->
            jsonArray.put(techName)
        }
        return JSONObject().apply {
            put("id", Base64.encodeToString(tag.id, Base64.NO_WRAP))
            put("techs", jsonArray)
        }
    }

    /**
     * Tech names missing from the NfcTech map or mapped to an empty string are dropped, so the
     * result can be shorter than tag.techList.
     */
    @JvmStatic
    fun getSupportedTechs(tag: Tag): Array<String> {
        val techList = tag.techList
        val list = mutableListOf<String>()
        techList.forEach { tech ->
            NfcTech.getTechName()[tech]?.takeIf { it.isNotEmpty() }?.let { list.add(it) }
        }
        return list.toTypedArray()
    }

    @JvmStatic
    fun supportsNdef(tag: Tag): Boolean {
        // techList holds fully qualified class names, so the check compares against Ndef's full
        // class name.
        return tag.techList.contains(Ndef::class.java.name)
    }
}
