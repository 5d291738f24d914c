/*
 * Adapts a lambda that takes a method name and JSON arguments into an OnDrawActionFactory.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class Canvas2DContextFactory(private val block: (
        method: String,
        data: org.json.JSONArray,
) -> DrawStep) : OnDrawActionFactory {
    override fun create(method: String, data: org.json.JSONArray): DrawStep {
        // Each step the block returns is tagged with the method it was created for, replacing any
        // name the block set.
        return block(method, data).apply {
            name = method
        }
    }

}
