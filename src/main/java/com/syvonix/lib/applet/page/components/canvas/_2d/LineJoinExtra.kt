package com.syvonix.lib.applet.page.components.canvas._2d

/** lineJoin's value, as the call gives it. */
internal class LineJoinExtra(private val data: org.json.JSONArray) : Function0<String> {
    override fun invoke(): String = data.optString(0)
}
