package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF

/** A canvas path, with the shapes the 2D context adds by position and size. */
class PainterPath : ArcPath() {

    fun addRect(x: Float, y: Float, width: Float, height: Float) = addRect(x, y, x + width, y + height, Direction.CW)

    /** An ellipse around (x, y), turned by [rotation] radians. */
    fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float) {
        val shape = Path().apply { addOval(RectF(x - radiusX, y - radiusY, x + radiusX, y + radiusY), Direction.CW) }
        if (rotation != 0f) shape.transform(Matrix().apply { setRotate(Math.toDegrees(rotation.toDouble()).toFloat(), x, y) })
        addPath(shape)
    }
}
