/*
 * Finds the circular arc of a given radius that touches both line BA and line BC, the way HTML
 * canvas arcTo rounds a corner. computeArc must run first. It fills the circle center, its square
 * bounds, both tangent points and the start and sweep angles in degrees, all held in reused
 * fields. getBounds and getTangentPointA return those same objects, so the next computeArc call
 * overwrites values a caller may still hold.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tan

class ArcGenerator {
    /**
     * 圆弧起点相对于 X 轴正方向的角度
     */
    var startAngle: Float = 0f
        private set

    /**
     * 圆弧扫过的角度, 当值为负数时, 需要逆时针旋转圆弧
     */
    var sweepAngle: Float = 0f
        private set

    /**
     * 第一条线上的一个点
     */
    private val pointA = PointF()

    /**
     * 两条线的交点
     */
    private val pointB = PointF()

    /**
     * 第二条线上的一个点
     */
    private val pointC = PointF()

    /**
     * 指向 A 点的向量
     */
    private val vectorBA = Vector2D()

    /**
     * 指向 C 点的向量
     */
    private val vectorBC = Vector2D()

    /**
     * 圆心的坐标
     */
    private val center = PointF()

    /**
     * 两向量之和，也是 A,B,C 所形成角的角平分线
     */
    private val bisector = Vector2D()

    /**
     * 指向相切点 A 的向量
     */
    private val radiusA = Vector2D()

    /**
     * 指向相切点 C 的向量
     */
    private val radiusC = Vector2D()

    /**
     * 仅用作计算 startAngle 时的辅助向量
     */
    private val xAxis = Vector2D(1f, 0f)

    private val bounds = RectF()

    fun getBounds(): RectF {
        return bounds
    }

    /**
     * 圆的起点与终点也就是相切点
     */
    private val tangentPointA = PointF()

    private val tangentPointC = PointF()

    fun computeArc(
        ax: Float, ay: Float,
        bx: Float, by: Float,
        cx: Float, cy: Float,
        radius: Float
    ) {
        pointA[ax] = ay
        pointB[bx] = by
        pointC[cx] = cy

        vectorBA.setFromPoints(pointB, pointA)
        vectorBC.setFromPoints(pointB, pointC)
        val halfAngleRadians = vectorBA.angleRadiansTo(vectorBC) / 2
        // The center lies on the bisector at radius / sin(half angle) from B. For a right angle
        // and radius 10 that is 10 / sin 45°, about 14.14.
        val bisectorCenterDistance = radius / sin(halfAngleRadians.toDouble()).toFloat()
        // addTo sums unit vectors, so the result bisects the angle and points into it whatever the
        // lengths of BA and BC.
        vectorBA.addTo(vectorBC, bisector)
        center[pointB.x + bisector.getNormal().getX() * bisectorCenterDistance] =
            pointB.y + bisector.getNormal().getY() * bisectorCenterDistance

        // compute bounds
        val circleX = center.x
        val circleY = center.y
        bounds[circleX - radius, circleY - radius, circleX + radius] = circleY + radius

        // Each tangent point sits radius / tan(half angle) from B along its own line, which is 10
        // in the right-angle case.
        val tangentCenterDistance = radius / tan(halfAngleRadians.toDouble()).toFloat()
        tangentPointA.set(
            pointB.x + vectorBA.getNormal().getX() * tangentCenterDistance,
            pointB.y + vectorBA.getNormal().getY() * tangentCenterDistance
        )
        tangentPointC.set(
            pointB.x + vectorBC.getNormal().getX() * tangentCenterDistance,
            pointB.y + vectorBC.getNormal().getY() * tangentCenterDistance
        )
        radiusA.setFromPoints(center, tangentPointA)
        radiusC.setFromPoints(center, tangentPointC)

        // compute start and sweep angles
        sweepAngle = radiusA.cross(radiusC)[2].let {
            it / abs(it)
        } * radiusA.angleDegreesTo(radiusC)
        // angleDegreesTo is unsigned, so its sign is taken from the y offset of the tangent point.
        startAngle = radiusA.angleDegreesTo(xAxis).let {
            if (tangentPointA.y - center.y < 0) -it else it
        }
    }

    fun getTangentPointA(): PointF {
        return tangentPointA
    }

    companion object
}
