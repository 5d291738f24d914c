/*
 * Passes a Point2's x and y to the context's translate call as offsets.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.Point2

object TranslateAction : (CanvasContext, Point2) -> Unit {
    override fun invoke(context: CanvasContext, point: Point2) {
        context.translate(point.x, point.y)
    }
}
