/*
 * Applies a CanvasShadow to a canvas context by passing it straight to applyShadow.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.paint.CanvasShadow

object ApplyShadowAction : (CanvasContext, CanvasShadow) -> Unit {
    override fun invoke(context: CanvasContext, shadow: CanvasShadow) {
        context.applyShadow(shadow)
    }
}
