/*
 * Builds the stroke-style draw step: a Style created from the JSON arguments is applied to the
 * paint at draw time and released when the step is recycled.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

internal class StrokeStyleStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        // The Style this lambda returns is the value the builder passes as the third argument to
        // onDraw and to onRecycle.
        val builder = Canvas2DContext.CreateExtraAction.builder {
            Style.create(owner, data)
        }
        
        builder.onDraw { canvas, paint, style ->
            style.setStrokeStyle(owner.context, paint)
        }
        
        // Recycling releases the Style together with the step that owns it.
        builder.onRecycle { style ->
            style.recycle()
        }
        
        return builder.createStep(owner)
    }
}
