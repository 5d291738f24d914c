/*
 * Passes a composite operation name straight to the context's setGlobalCompositeOp.
 */
package com.syvonix.lib.applet.canvas

object SetGlobalCompositeOpAction : (CanvasContext, String) -> Unit {
    override fun invoke(context: CanvasContext, op: String) {
        context.setGlobalCompositeOp(op)
    }
}
