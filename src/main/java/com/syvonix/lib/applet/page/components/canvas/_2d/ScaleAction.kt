package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

/** scale(x, y): the frame's canvas scaled by the call's two factors. */
internal class ScaleAction(private val data: org.json.JSONArray) : OnDrawActionAdapter() {
    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        canvas.scale(data.optDouble(0, 1.0).toFloat(), data.optDouble(1, 1.0).toFloat())
    }
}
