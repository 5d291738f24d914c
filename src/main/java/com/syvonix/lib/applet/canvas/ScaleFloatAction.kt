/*
 * Applies as the font the result of the paint's scaleFloat on the value.
 */
package com.syvonix.lib.applet.canvas

object ScaleFloatAction : (CanvasContext, Float) -> Unit {
    override fun invoke(context: CanvasContext, font: Float) {
        context.applyFont(context.paint().scaleFloat(font))
    }
}
