/*
 * Turns a page's lineJoin call into a draw step: the join name is read once when the step is made,
 * and set on the paint each frame.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import java.util.Locale

internal class LineJoinStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        val builder = Canvas2DContext.CreateExtraAction.builder(LineJoinExtra(data))
        
        // A name outside LINE_JOINS, such as "square" or an empty one, leaves the paint's current
        // join as it was.
        builder.onDraw { _, paint, str ->
            if (Canvas2DContext.LINE_JOINS.contains(str)) {
                // Locale.ROOT keeps upper-casing independent of the device locale.
                paint.strokeJoin = Paint.Join.valueOf(str.uppercase(Locale.ROOT))
            }
        }
        
        return builder.createStep(owner)
    }
}
