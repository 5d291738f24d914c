package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix

/** transform(a, b, c, d, e, f)'s arguments: scale x, skew y, skew x, scale y, translate x and y (a missing one: the identity's). */
internal class TransformExtra(private val data: org.json.JSONArray) : Function0<TransformExtra.Transform> {
    override fun invoke() = Transform(
        data.optDouble(0, 1.0).toFloat(), data.optDouble(1, 0.0).toFloat(), data.optDouble(2, 0.0).toFloat(),
        data.optDouble(3, 1.0).toFloat(), data.optDouble(4, 0.0).toFloat(), data.optDouble(5, 0.0).toFloat()
    )

    /** A transform's values, and the matrix a frame builds from them. */
    class Transform(val scaleX: Float, val skewY: Float, val skewX: Float, val scaleY: Float, val translateX: Float, val translateY: Float) {
        val matrix = Matrix()
    }
}
