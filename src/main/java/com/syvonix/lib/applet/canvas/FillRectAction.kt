/*
 * Fills a rectangle, turning the RectF edges back into x, y, width and height.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.RectF

object FillRectAction : (CanvasContext, RectF) -> Unit {
    override fun invoke(context: CanvasContext, arg: RectF) {
        context.fillRect(arg.left, arg.top, arg.width(), arg.height())
    }
}
