package com.syvonix.lib.applet.page.embedded.map.widget

import org.json.JSONObject

/** A map element's id: the mapId in its attributes' data (empty when the data names none). */
class StaticMapIdInitializer(private val params: Map<String, String>) : () -> String {
    override fun invoke(): String = runCatching { JSONObject(params["data"] ?: "{}").optString("mapId") }.getOrDefault("")
}

/** A native map's id is found the same way. */
typealias NativeMapIdInitializer = StaticMapIdInitializer
