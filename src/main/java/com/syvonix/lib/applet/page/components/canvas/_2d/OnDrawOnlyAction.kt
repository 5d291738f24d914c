/*
 * Wraps a drawing lambda as an OnDrawAction whose create, prepare and recycle callbacks are empty,
 * so onDraw is the only callback that touches the canvas and paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

internal class OnDrawOnlyAction(private val onDrawBlock: (Canvas, MyPaint) -> Unit) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onRecycle() {
    }
}
