package com.syvonix.lib.applet.utils

import org.json.JSONObject

object JsonUtils {

    /** [json]'s keys with their values as text (a header's name and value). */
    @JvmStatic
    fun jsonToMap(json: JSONObject): Map<String, String> = json.keys().asSequence().associateWith { json.opt(it).toString() }
}
