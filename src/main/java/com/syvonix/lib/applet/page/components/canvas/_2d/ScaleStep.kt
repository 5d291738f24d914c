/*
 * Builds a scale draw step by wrapping the JSON arguments in a ScaleAction and turning that action
 * into a step through owner.newStep.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal class ScaleStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        return owner.newStep(ScaleAction(data))
    }
}
