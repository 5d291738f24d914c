package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import android.graphics.Paint

/** The paint a 2d canvas's frame draws with: the paint's own settings (width, join, miter, dash) and the fill's and stroke's colours. */
class MyPaint : Paint(ANTI_ALIAS_FLAG) {

    var fillColor = Color.BLACK

    var strokeColor = Color.BLACK

    /** This paint, set to fill with the fill's colour. */
    fun forFill() = apply {
        style = Paint.Style.FILL
        color = fillColor
    }

    /** This paint, set to stroke with the stroke's colour. */
    fun forStroke() = apply {
        style = Paint.Style.STROKE
        color = strokeColor
    }
}
