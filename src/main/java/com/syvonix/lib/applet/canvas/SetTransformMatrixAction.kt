/*
 * Applies the four TransformArgs values in order: the transform, then global alpha, line width and
 * miter limit, each through its own context call.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.TransformArgs

object SetTransformMatrixAction : (CanvasContext, TransformArgs) -> Unit {
    override fun invoke(context: CanvasContext, arg: TransformArgs) {
        context.setTransform(arg.first)
        context.setGlobalAlpha(arg.second)
        context.applyLineWidth(arg.third)
        context.applyMiterLimit(arg.fourth)
    }
}
