/*
 * Starts a new path on the context; the Unit argument is ignored.
 */
package com.syvonix.lib.applet.canvas

object BeginPathAction : (CanvasContext, Unit) -> Unit {
    override fun invoke(context: CanvasContext, arg: Unit) {
        context.beginPath()
    }
}
