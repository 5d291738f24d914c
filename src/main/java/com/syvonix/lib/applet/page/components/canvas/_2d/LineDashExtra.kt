package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.DashPathEffect
import android.graphics.PathEffect

/** setLineDash(segments)'s dash: none (solid lines) for no segments; an odd list is repeated to make it even, as a canvas does. */
internal class LineDashExtra(private val data: org.json.JSONArray) : Function0<PathEffect?> {
    override fun invoke(): PathEffect? {
        val segments = data.optJSONArray(0) ?: data
        val intervals = FloatArray(segments.length()) { segments.optDouble(it, 0.0).toFloat() }
        if (intervals.isEmpty()) return null
        return DashPathEffect(if (intervals.size % 2 == 1) intervals + intervals else intervals, 0f)
    }
}
