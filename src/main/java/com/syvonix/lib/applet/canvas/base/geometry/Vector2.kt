package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.sign

/** A 2D vector of [ArcPath]'s corner rounding. */
class Vector2(var x: Float = 0f, var y: Float = 0f) {

    /** -1, 0 or 1: the sign of x. */
    val xSign: Int get() = x.sign.toInt()

    /** -1, 0 or 1: the sign of y. */
    val ySign: Int get() = y.sign.toInt()

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /** The vector from [from] to [to]. */
    fun setDirection(from: PointF, to: PointF) = set(to.x - from.x, to.y - from.y)

    /** The unit vector of this direction. */
    fun toPoint(): PointF {
        val length = hypot(x, y)
        return PointF(x / length, y / length)
    }

    /** The angle between this vector and [other], in radians (0 to π). */
    fun angleRadiansTo(other: Vector2): Float {
        val cos = (x * other.x + y * other.y) / (hypot(x, y) * hypot(other.x, other.y))
        return acos(cos.coerceIn(-1f, 1f))
    }

    /** The angle between this vector and [other], in degrees (0 to 180). */
    fun angleTo(other: Vector2) = Math.toDegrees(angleRadiansTo(other).toDouble()).toFloat()
}
