/*
 * Builds a translate draw step whose extra is a PointF read from the JSON arguments; drawing
 * shifts the canvas origin by that offset.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.PointF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal class TranslateStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        val action = object : Canvas2DContext.CreateExtraAction<PointF>() {
            override fun onCreateExtra(): PointF {
                // optDouble returns NaN when an entry is missing or not numeric, so that
                // coordinate becomes a NaN float.
                val x = data.optDouble(0).toFloat()
                val y = data.optDouble(1).toFloat()
                return PointF(x, y)
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: PointF) {
                // The translation changes the canvas matrix, so it applies to every later draw on
                // this canvas until the matrix is restored.
                canvas.translate(t.x, t.y)
            }

        }
        return owner.newStep(action)
    }
}
