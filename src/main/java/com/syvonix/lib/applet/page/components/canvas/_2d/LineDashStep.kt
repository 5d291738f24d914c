/*
 * Builds the draw step for a line-dash call: the JSON arguments are wrapped in a LineDashExtra,
 * and drawing installs the resulting extra as the paint's path effect.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal class LineDashStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        val builder = Canvas2DContext.CreateExtraAction.builder(LineDashExtra(data))
        
        // The third argument is the extra the builder derived from LineDashExtra, assigned as-is
        // to paint.pathEffect.
        builder.onDraw { _, paint, effect ->
            paint.pathEffect = effect
        }
        
        return builder.createStep(owner)
    }
}
