/*
 * Draw callback that only stores the given miter limit on the paint and ignores the canvas.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

internal object MiterLimitDraw : Function3<Canvas, MyPaint, Float, Unit> {
    override fun invoke(canvas: Canvas, paint: MyPaint, miter: Float) {
        paint.strokeMiter = miter
    }
}
