/*
 * Passes a Float miter limit straight to the context's setMiterLimit.
 */
package com.syvonix.lib.applet.canvas

object SetMiterLimitAction : (CanvasContext, Float) -> Unit {
    override fun invoke(context: CanvasContext, limit: Float) {
        context.setMiterLimit(limit)
    }
}
