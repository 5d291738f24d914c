package com.syvonix.lib.applet.page.components.coverview.model

import org.json.JSONObject

/**
 * A cover view's call parameters: its id, its parent cover (0 for the page), its place and size
 * over the page (logical pixels), its style, and whether it sits inside a scrolling cover.
 */
class CoverParams(
    val viewId: Int,
    val parentId: Int,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val bgColor: String?,
    val opacity: Float,
    var inScrollCoverView: Boolean? = null,
) {
    companion object {
        fun from(json: JSONObject): CoverParams {
            val position = json.optJSONObject("position") ?: JSONObject()
            val style = json.optJSONObject("style") ?: JSONObject()
            return CoverParams(json.optInt("viewId"), json.optInt("parentId"), position.optDouble("left", 0.0).toFloat(), position.optDouble("top", 0.0).toFloat(),
                position.optDouble("width", 0.0).toFloat(), position.optDouble("height", 0.0).toFloat(),
                style.optString("bgColor").takeIf { it.isNotEmpty() }, style.optDouble("opacity", 1.0).toFloat())
        }
    }
}
