/*
 * Passes a Float line width straight to the context's setLineWidth.
 */
package com.syvonix.lib.applet.canvas

object SetLineWidthAction : (CanvasContext, Float) -> Unit {
    override fun invoke(context: CanvasContext, float: Float) {
        context.setLineWidth(float)
    }
}
