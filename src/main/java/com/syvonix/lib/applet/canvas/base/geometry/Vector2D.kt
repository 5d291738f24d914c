/*
 * Holds a mutable 2D vector and keeps its unit vector up to date. set recomputes the unit
 * coordinates whenever a component changes, and getNormal wraps them in a separate Vector2D that
 * is cached until the next change. Angles come from acos of the normalized dot product, so they
 * are unsigned, and direction comes from cross.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class Vector2D(
    private var x: Float,
    private var y: Float
) {
    /**
     * 单位向量的坐标
     */
    private val point = PointF()

    private var normal: Vector2D? = null

    constructor() : this(0f, 0f)

    init {
        updateNormal()
    }

    /**
     * A caller that keeps an old normal keeps old values, because a change creates a new object
     * instead of updating this one.
     */
    fun getNormal(): Vector2D = normal ?: kotlin.run {
        Vector2D(point.x, point.y).also { normal = it }
    }

    fun setFromPoints(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun cross(b: Vector2D): FloatArray {
        // Only the z component is nonzero. For example, (1,0) × (0,1) gives 1.
        return floatArrayOf(0f, 0f, x * b.y - b.x * y)
    }

    /**
     * 将两个单位向量之和写入 result
     */
    fun addTo(b: Vector2D, result: Vector2D) {
        result.set(
            point.x + b.point.x,
            point.y + b.point.y
        )
    }

    fun set(x: Float, y: Float) {
        if (this.x != x || this.y != y) {
            this.x = x
            this.y = y
            updateNormal()
        }
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    /**
     * Computes the angle in degrees between this vector and vector `b`. Values returned are from
     * 0 to 180.
     */
    fun angleDegreesTo(b: Vector2D): Float {
        return Math.toDegrees(angleRadiansTo(b).toDouble()).toFloat()
    }

    fun dot(b: Vector2D): Float {
        return x * b.x + y * b.y
    }

    fun isZero(): Boolean {
        return x == 0f && y == 0f
    }

    /**
     * Computes the angle in radians between this vector and vector `b`. Values returned are from
     * 0 to PI.
     */
    fun angleRadiansTo(b: Vector2D): Float {
        // For a zero-length vector the ratio is 0/0, so the result is NaN.
        return acos((dot(b) / (length() * b.length())).toDouble()).toFloat()
    }

    fun length(): Float {
        return sqrt(x.pow(2) + y.pow(2))
    }

    private fun updateNormal() {
        if (isZero()) {
            point.set(0f, 0f)
        } else {
            point.set(x / length(), y / length())
        }
        normal = null
    }

    override fun toString(): String {
        return "VectorF2D(x=$x, y=$y)"
    }
}
