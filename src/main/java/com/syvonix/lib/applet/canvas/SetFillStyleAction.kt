/*
 * Passes a fill style string straight to the context's setFillStyle.
 */
package com.syvonix.lib.applet.canvas

object SetFillStyleAction : (CanvasContext, String) -> Unit {
    override fun invoke(context: CanvasContext, fillStyle: String) {
        context.setFillStyle(fillStyle)
    }
}
