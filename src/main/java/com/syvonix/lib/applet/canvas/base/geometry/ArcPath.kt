/*
 * Builds an Android Path that can round the corner between its current end point and a further
 * point with a circular arc, and can add rectangles whose winding direction alternates. The
 * overridden moveTo, lineTo, quadTo and cubicTo record each end point in lastPoint, and
 * ArcCalculator reads that point as the corner's incoming point. addRoundCorner draws a line to
 * the first tangent point and an arc to the second, then records the second. Path calls not
 * overridden here, such as arcTo or addRect, leave lastPoint unchanged.
 */
package com.syvonix.lib.applet.canvas.base.geometry

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.sin
import kotlin.math.tan

open class ArcPath : Path() {

    companion object {
        /**
         * addRectCycled steps through these in order, so successive rects go CW, CCW, CW and so
         * on. Under Path's default winding fill, a rect drawn inside the one before it is then
         * left unfilled.
         */
        private val DIRECTIONS = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }

    private var directionIndex = 0

    // Computes the tangent points and the arc that round a corner of the path.
    private class ArcCalculator(private val owner: ArcPath) {

        private var startAngle = 0f
        private var sweepAngle = 0f
        private val origin = PointF()
        private val corner = PointF()
        private val pointA = PointF()
        private val arcCenter = PointF()
        val startTangent = PointF()
        val endTangent = PointF()
        private val originDir = Vector2()
        private val cornerDir = Vector2()
        private val bisector = Vector2()
        private val centerOffset = Vector2()
        private val startOffset = Vector2()
        private val endOffset = Vector2()
        val bounds = RectF()
        private val angleVector = Vector2()
        private val crossVector = Vector2()

        val arcStartAngle: Float
            get() = startAngle

        val arcSweepAngle: Float
            get() = sweepAngle

        fun compute(cx: Float, cy: Float, ax: Float, ay: Float, radius: Float) {
            val lastPoint: PointF = owner.lastPoint
            origin.set(lastPoint.x, lastPoint.y)
            corner.set(cx, cy)
            pointA.set(ax, ay)
            originDir.setDirection(corner, origin)
            cornerDir.setDirection(corner, pointA)
            bisector.set(originDir.x + cornerDir.x, originDir.y + cornerDir.y)
            // This is half the corner's angle, and sin and tan use it as radians. Example:
            // angleRadiansTo gives π/2 and the radius is 10, so angleC is π/4, the center lies
            // 10/sin(π/4) ≈ 14.14 from the corner, and each tangent point lies 10/tan(π/4) = 10
            // along its edge. If angleC is 0, both divisions give infinite floats.
            val angleC = originDir.angleRadiansTo(cornerDir) / 2
            val distZToCenter = radius / sin(angleC.toDouble()).toFloat()
            val distAToZ = radius / tan(angleC.toDouble()).toFloat()
            centerOffset.set(
                distZToCenter * bisector.toPoint().x,
                distZToCenter * bisector.toPoint().y
            )
            arcCenter.set(corner.x + centerOffset.x, corner.y + centerOffset.y)
            startOffset.set(
                distAToZ * originDir.toPoint().x,
                distAToZ * originDir.toPoint().y
            )
            startTangent.set(corner.x + startOffset.x, corner.y + startOffset.y)
            endOffset.set(
                distAToZ * cornerDir.toPoint().x,
                distAToZ * cornerDir.toPoint().y
            )
            endTangent.set(corner.x + endOffset.x, corner.y + endOffset.y)
            val arcStartAngle = angleFrom(startTangent, arcCenter, radius)
            // The sweep is the end angle minus the start angle, wrapped for arcTo: below -180 it
            // gains 360, above 180 it loses 360, and exactly 180 becomes 0. Example: a start of
            // 170 and an end of -170 give -340, which wraps to 20.
            var arcSweepAngle = angleFrom(endTangent, arcCenter, radius) - arcStartAngle
            if (arcSweepAngle < -180) {
                arcSweepAngle += 360f
            } else if (arcSweepAngle > 180) {
                arcSweepAngle -= 360f
            } else if (arcSweepAngle == 180f) {
                arcSweepAngle = 0f
            }
            sweepAngle = arcSweepAngle
            bounds.set(
                arcCenter.x - radius,
                arcCenter.y - radius,
                arcCenter.x + radius,
                arcCenter.y + radius
            )
            startAngle = arcStartAngle
        }

        // Angle of the point around the center, signed by the side of the x axis it lies on.
        fun angleFrom(point: PointF, center: PointF, radius: Float): Float {
            // The angle runs from the x axis (radius, 0) to the center-to-point direction and
            // takes its sign from ySign. On the axis itself, where ySign is 0, the angle is 180
            // when x is negative and stays 0 otherwise.
            var angle = 0f
            angleVector.set(radius, 0f)
            crossVector.setDirection(center, point)
            val rawAngle = angleVector.angleTo(crossVector)
            val xSign = crossVector.xSign
            val ySign = crossVector.ySign
            when {
                ySign < 0 -> {
                    angle = -rawAngle
                }
                ySign > 0 -> {
                    angle = rawAngle
                }
                xSign < 0 -> {
                    angle = 180f
                }
            }
            return angle
        }
    }

    private val calculator = ArcCalculator(this)

    private val lastPoint = PointF()

    /**
     * The path's end point must be the corner's incoming point, which holds after moveTo, lineTo,
     * quadTo, cubicTo or an earlier addRoundCorner. compute reads lastPoint before the lineTo
     * below overwrites it with the start tangent.
     */
    fun addRoundCorner(cx: Float, cy: Float, ax: Float, ay: Float, radius: Float) {
        val calculator: ArcCalculator = calculator
        calculator.compute(cx, cy, ax, ay, radius)
        lineTo(
            calculator.startTangent.x,
            calculator.startTangent.y
        )
        arcTo(
            calculator.bounds,
            calculator.arcStartAngle,
            calculator.arcSweepAngle,
            false
        )
        // arcTo is not overridden, so the arc's end point is recorded here for the next rounded
        // corner.
        lastPoint.set(calculator.endTangent)
    }

    fun addRectCycled(rect: RectF) {
        addRect(rect, DIRECTIONS[directionIndex])
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        lastPoint.set(x3, y3)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint.set(x, y)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint.set(x2, y2)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
        lastPoint.set(0f, 0f)
    }

}
