/*
 * Applies a PaintProperties.Font to the context by passing it to applyFont.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.paint.PaintProperties

object SetTransformAction : (CanvasContext, PaintProperties.Font) -> Unit {
    override fun invoke(context: CanvasContext, font: PaintProperties.Font) {
        context.applyFont(font)
    }
}
