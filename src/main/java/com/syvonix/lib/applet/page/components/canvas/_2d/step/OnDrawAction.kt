package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

/**
 * What a step of a 2d canvas does: [onCreate] once when the step is made, [onPrepare] and [onDraw] on
 * each frame the canvas draws (with the frame's paint), [onRecycle] when the canvas lets the step go.
 */
interface OnDrawAction {

    fun onCreate(paint: MyPaint)

    fun onPrepare(paint: MyPaint)

    fun onDraw(canvas: Canvas, paint: MyPaint)

    fun onRecycle()
}
