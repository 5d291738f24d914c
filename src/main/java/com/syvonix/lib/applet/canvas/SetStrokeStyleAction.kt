/*
 * Passes a stroke style string straight to the context's setStrokeStyle.
 */
package com.syvonix.lib.applet.canvas

object SetStrokeStyleAction : (CanvasContext, String) -> Unit {
    override fun invoke(context: CanvasContext, strokeStyle: String) {
        context.setStrokeStyle(strokeStyle)
    }
}
