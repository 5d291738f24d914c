package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

/** One draw call that a 2d canvas keeps (its method's [name]) and draws again on each frame. */
class DrawStep(private val action: OnDrawAction) {

    var name: String = ""

    fun draw(canvas: Canvas, paint: MyPaint) {
        action.onPrepare(paint)
        action.onDraw(canvas, paint)
    }

    fun recycle() = action.onRecycle()
}
