package com.syvonix.lib.applet.page.components.coverview.model

import org.json.JSONObject

/** A cover view's attributes as its page gives them: position (dp), style, text, hidden. */
class CoverParams(
    val left: Float = 0f,
    val top: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val backgroundColor: String? = null,
    val opacity: Float = 1f,
    val text: String? = null,
    val hidden: Boolean = false
) {
    /** Whether the cover sits in a scroll cover view (which then takes its touches, not the page). */
    var inScrollCoverView: Boolean? = null

    companion object {
        @JvmStatic
        fun fromJson(data: JSONObject): CoverParams {
            val position = data.optJSONObject("position") ?: JSONObject()
            val style = data.optJSONObject("style") ?: JSONObject()
            return CoverParams(
                position.optDouble("left", 0.0).toFloat(), position.optDouble("top", 0.0).toFloat(),
                position.optDouble("width", 0.0).toFloat(), position.optDouble("height", 0.0).toFloat(),
                style.optString("backgroundColor").takeIf { it.isNotEmpty() }, style.optDouble("opacity", 1.0).toFloat(),
                data.optString("text").takeIf { data.has("text") }, data.optBoolean("hidden")
            )
        }
    }
}
