/*
 * Sets a shadow through setShadow, a separate context call from the applyShadow that
 * ApplyShadowAction uses.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.paint.CanvasShadow

object SetShadowAction : (CanvasContext, CanvasShadow) -> Unit {
    override fun invoke(context: CanvasContext, shadow: CanvasShadow) {
        context.setShadow(shadow)
    }
}
