/*
 * Action that runs one block at prepare time and another at draw time, with empty create and
 * recycle callbacks.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

internal class OnPrepareAndDrawAction(private val onCreateBlock: (MyPaint) -> Unit, private val onDrawBlock: (Canvas, MyPaint) -> Unit) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
    }

    override fun onPrepare(paint: MyPaint) {
        // onCreateBlock runs here in onPrepare, while onCreate leaves the paint untouched.
        onCreateBlock(paint)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawBlock(canvas, paint)
    }

    override fun onRecycle() {
    }
}
