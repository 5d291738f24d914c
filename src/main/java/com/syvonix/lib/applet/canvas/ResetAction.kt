/*
 * Resets the canvas context; the Unit argument carries no data.
 */
package com.syvonix.lib.applet.canvas

object ResetAction : (CanvasContext, Unit) -> Unit {
    override fun invoke(context: CanvasContext, arg: Unit) {
        context.reset()
    }
}
