/*
 * Lets a host canvas run drawing commands given as JSON argument arrays. Each CanvasContext call
 * goes to a Painter2D built on the host, except createImageData, which is routed to the subclass's
 * crop. The nested parser objects read positional JSON arrays into typed values, filling in
 * defaults, and wrap each result in a ParseResult. The applier objects take a CanvasContext and a
 * value of one of those types, then make a single canvas call. A parser and an applier can be
 * chained when the parser's value type matches the applier's second parameter type.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.RectF
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.painter.Painter2D
import org.json.JSONArray

/**
 * Delegation builds one Painter2D per instance from the host. Every CanvasContext member not
 * overridden here is forwarded to that Painter2D.
 */
abstract class CanvasOperation(host: CanvasHost) : CanvasContext by Painter2D(host) {

    /**
     * Subclasses supply the region read; createImageData returns exactly what this gives back.
     */
    abstract fun crop(x: Int, y: Int, width: Int, height: Int): BitmapBuffer

    /** The pixels of a region, as the host's crop reads them. */
    override fun createImageData(x: Int, y: Int, width: Int, height: Int) = crop(x, y, width, height)

    /**
     * The T: Any bound keeps value non-null, so a result built through of always holds a real
     * value.
     */
    class ParseResult<T: Any>(val value: T) {
        companion object ParseResultFactory {
            fun <T: Any> of(value: T): ParseResult<T> {
                return ParseResult(value)
            }
        }
    }

    /**
     * The fields are var, so ScaleCommandApplier can rewrite them in place, and the caller's
     * instance changes with them.
     */
    data class Point2(var x: Float, var y: Float)

    /**
     * Holds the six arguments for arc. MatrixArgsParser produces it and MatrixCommandApplier
     * consumes it.
     */
    data class Matrix6(
            val x: Float,
            val y: Float,
            val radius: Float,
            val startAngle: Float,
            val endAngle: Float,
            val anticlockwise: Boolean
    )

    /**
     * Holds the six coefficients that Matrix6CommandApplier passes to setMatrix in a through f
     * order.
     */
    data class Matrix6Value(
            val a: Float,
            val b: Float,
            val c: Float,
            val d: Float,
            val e: Float,
            val f: Float
    )

    /**
     * Holds the arguments for arcTo: two points and a radius.
     */
    data class Matrix5(
            val x1: Float,
            val y1: Float,
            val x2: Float,
            val y2: Float,
            val radius: Float
    )

    data class RectValue(
            val x: Float,
            val y: Float,
            val width: Float,
            val height: Float
    )

    class DrawCommands {

        /**
         * Each applier is a singleton that also implements a function type, so it can be passed
         * wherever a (CanvasContext, value) -> Unit is expected. invoke only forwards to apply.
         */
        object RectCommandApplier : (CanvasContext, RectValue) -> Unit {
            fun apply(canvas: CanvasContext, r: RectValue) {
                canvas.rect(r.x, r.y, r.width, r.height)
            }

            override fun invoke(canvas: CanvasContext, r: RectValue) = apply(canvas, r)
        }

        /**
         * Converts edges to a size before calling rectF. For example, RectF(10, 20, 50, 80)
         * becomes rectF(10, 20, 40, 60), because width() is right minus left.
         */
        object RectFCommandApplier : (CanvasContext, RectF) -> Unit {
            fun apply(canvas: CanvasContext, r: RectF) {
                canvas.rectF(r.left, r.top, r.width(), r.height())
            }

            override fun invoke(canvas: CanvasContext, r: RectF) = apply(canvas, r)
        }

        /**
         * The Unit argument is ignored. Appliers of this shape only trigger one canvas call with
         * no data.
         */
        object ResetCommandApplier : (CanvasContext, Unit) -> Unit {
            fun apply(canvas: CanvasContext, r: Unit) {
                canvas.reset()
            }

            override fun invoke(canvas: CanvasContext, r: Unit) = apply(canvas, r)
        }

        object SaveCommandApplier : (CanvasContext, Unit) -> Unit {
            fun apply(canvas: CanvasContext, r: Unit) {
                canvas.save()
            }

            override fun invoke(canvas: CanvasContext, r: Unit) = apply(canvas, r)
        }

        object RestoreCommandApplier : (CanvasContext, Unit) -> Unit {
            fun apply(canvas: CanvasContext, r: Unit) {
                canvas.restore()
            }

            override fun invoke(canvas: CanvasContext, r: Unit) = apply(canvas, r)
        }

        object FlushCommandApplier : (CanvasContext, Unit) -> Unit {
            fun apply(canvas: CanvasContext, r: Unit) {
                canvas.flush()
            }

            override fun invoke(canvas: CanvasContext, r: Unit) = apply(canvas, r)
        }

        /**
         * Despite its name, this calls arc with the Matrix6 fields in declaration order.
         */
        object MatrixCommandApplier : (CanvasContext, Matrix6) -> Unit {
            fun apply(canvas: CanvasContext, m: Matrix6) {
                canvas.arc(m.x, m.y, m.radius, m.startAngle, m.endAngle, m.anticlockwise)
            }

            override fun invoke(canvas: CanvasContext, m: Matrix6) = apply(canvas, m)
        }

        object Matrix5CommandApplier : (CanvasContext, Matrix5) -> Unit {
            fun apply(canvas: CanvasContext, m: Matrix5) {
                canvas.arcTo(m.x1, m.y1, m.x2, m.y2, m.radius)
            }

            override fun invoke(canvas: CanvasContext, m: Matrix5) = apply(canvas, m)
        }

        /**
         * Forwards the values straight to setMatrix, with no identity defaults or zero checks,
         * unlike the transform parsers.
         */
        object Matrix6CommandApplier : (CanvasContext, Matrix6Value) -> Unit {
            fun apply(canvas: CanvasContext, m: Matrix6Value) {
                canvas.setMatrix(m.a, m.b, m.c, m.d, m.e, m.f)
            }

            override fun invoke(canvas: CanvasContext, m: Matrix6Value) = apply(canvas, m)
        }

        object CloseCommandApplier : (CanvasContext, Unit) -> Unit {
            fun apply(canvas: CanvasContext, m: Unit) {
                canvas.close()
            }

            override fun invoke(canvas: CanvasContext, m: Unit) = apply(canvas, m)
        }

        object PointCommandApplier : (CanvasContext, Point2) -> Unit {
            fun apply(canvas: CanvasContext, point: Point2) {
                canvas.point(point.x, point.y)
            }

            override fun invoke(canvas: CanvasContext, point: Point2) = apply(canvas, point)
        }

        /**
         * Reads by position. Missing or non-numeric entries become 0 and a missing flag becomes
         * false. For example, [10, 20, 5] gives x 10, y 20, radius 5, both angles 0 and
         * anticlockwise false.
         */
        object MatrixArgsParser : (JSONArray) -> ParseResult<Matrix6> {
            override fun invoke(array: JSONArray): ParseResult<Matrix6> {
                val x = array.optDouble(0, 0.0).toFloat()
                val y = array.optDouble(1, 0.0).toFloat()
                val radius = array.optDouble(2, 0.0).toFloat()
                val startAngle = array.optDouble(3, 0.0).toFloat()
                val endAngle = array.optDouble(4, 0.0).toFloat()
                // The sixth entry is read as a boolean, not a number, so index 5 must hold the
                // direction flag.
                val anticlockwise = array.optBoolean(5, false)
                return ParseResult.of(
                        Matrix6(x, y, radius, startAngle, endAngle, anticlockwise)
                )
            }
        }

        /**
         * Reads five positional numbers in x1, y1, x2, y2, radius order. Any entry that is absent
         * becomes 0.
         */
        object Matrix5ArgsParser : (JSONArray) -> ParseResult<Matrix5> {
            override fun invoke(array: JSONArray): ParseResult<Matrix5> {
                val x1 = array.optDouble(0, 0.0).toFloat()
                val y1 = array.optDouble(1, 0.0).toFloat()
                val x2 = array.optDouble(2, 0.0).toFloat()
                val y2 = array.optDouble(3, 0.0).toFloat()
                val radius = array.optDouble(4, 0.0).toFloat()
                return ParseResult.of(
                        Matrix5(x1, y1, x2, y2, radius)
                )
            }
        }

        /**
         * Every missing coefficient defaults to 0, so an empty array yields an all-zero
         * Matrix6Value rather than the identity.
         */
        object Matrix6ArgsParser : (JSONArray) -> ParseResult<Matrix6Value> {
            override fun invoke(array: JSONArray): ParseResult<Matrix6Value> {
                val a = array.optDouble(0, 0.0).toFloat()
                val b = array.optDouble(1, 0.0).toFloat()
                val c = array.optDouble(2, 0.0).toFloat()
                val d = array.optDouble(3, 0.0).toFloat()
                val e = array.optDouble(4, 0.0).toFloat()
                val f = array.optDouble(5, 0.0).toFloat()
                return ParseResult.of(
                        Matrix6Value(a, b, c, d, e, f)
                )
            }
        }

        /**
         * Reads x, y, width and height from the first four entries, each defaulting to 0.
         */
        object RectArgsParser : (JSONArray) -> ParseResult<RectValue> {
            override fun invoke(array: JSONArray): ParseResult<RectValue> {
                val x = array.optDouble(0, 0.0).toFloat()
                val y = array.optDouble(1, 0.0).toFloat()
                val width = array.optDouble(2, 0.0).toFloat()
                val height = array.optDouble(3, 0.0).toFloat()
                return ParseResult.of(
                        RectValue(
                                x,
                                y,
                                width,
                                height
                        )
                )
            }
        }
    }

    class TransformCommands {

        /**
         * Indexes 0 through 5 directly, so the array must hold at least six values. The paired
         * parsers always build exactly six.
         */
        object MatrixDefaultCommandApplier : (CanvasContext, FloatArray) -> Unit {
            fun apply(canvas: CanvasContext, values: FloatArray) {
                canvas.transform(
                        values[0],
                        values[1],
                        values[2],
                        values[3],
                        values[4],
                        values[5]
                )
            }

            override fun invoke(canvas: CanvasContext, values: FloatArray) = apply(canvas, values)
        }

        /**
         * Missing entries default to the identity matrix 1, 0, 0, 1, 0, 0, so an empty array
         * parses to no change.
         */
        object MatrixDefaultArgsParser : (JSONArray) -> ParseResult<FloatArray> {
            override fun invoke(array: JSONArray): ParseResult<FloatArray> {
                val values = floatArrayOf(
                        array.optDouble(0, 1.0).toFloat(),
                        array.optDouble(1, 0.0).toFloat(),
                        array.optDouble(2, 0.0).toFloat(),
                        array.optDouble(3, 1.0).toFloat(),
                        array.optDouble(4, 0.0).toFloat(),
                        array.optDouble(5, 0.0).toFloat()
                )
                // A zero scale factor with no rotation or skew would collapse the drawing, so fall back to 1
                if (values[0] == 0f && values[1] == 0f) {
                    values[0] = 1f
                }
                // Each diagonal entry is checked against its own neighbour. For example, [0, 0,
                // 0.5, 0, 10, 20] has values[0] and values[1] both zero, so values[0] becomes 1.
                // values[2] is 0.5, so values[3] stays 0, giving [1, 0, 0.5, 0, 10, 20].
                if (values[3] == 0f && values[2] == 0f) {
                    values[3] = 1f
                }
                return ParseResult.of(
                        values
                )
            }
        }

        /**
         * Same six-value layout as MatrixDefaultCommandApplier, but it calls setTransform instead
         * of transform.
         */
        object FloatArrayCommandApplier : (CanvasContext, FloatArray) -> Unit {
            fun apply(canvas: CanvasContext, values: FloatArray) {
                canvas.setTransform(
                        values[0],
                        values[1],
                        values[2],
                        values[3],
                        values[4],
                        values[5]
                )
            }

            override fun invoke(canvas: CanvasContext, values: FloatArray) = apply(canvas, values)
        }

        /**
         * Passes the single float straight to rotate, with no unit conversion here.
         */
        object FloatCommandApplier : (CanvasContext, Float) -> Unit {
            fun apply(canvas: CanvasContext, value: Float) {
                canvas.rotate(value)
            }

            override fun invoke(canvas: CanvasContext, value: Float) = apply(canvas, value)
        }

        /**
         * A zero factor on either axis is replaced by 1 before scaling. For example, (0, 2)
         * becomes scale(1, 2). The replacement is written into the Point2 itself, so the caller
         * sees the changed values afterwards.
         */
        object ScaleCommandApplier : (CanvasContext, Point2) -> Unit {
            fun apply(canvas: CanvasContext, point: Point2) {
                if (point.x == 0f) {
                    point.x = 1f
                }
                if (point.y == 0f) {
                    point.y = 1f
                }
                canvas.scale(
                        point.x,
                        point.y
                )
            }

            override fun invoke(canvas: CanvasContext, point: Point2) = apply(canvas, point)
        }

        /**
         * Passes the point's x and y unchanged to translate, with no zero handling.
         */
        object OffsetCommandApplier : (CanvasContext, Point2) -> Unit {
            fun apply(canvas: CanvasContext, point: Point2) {
                canvas.translate(
                        point.x,
                        point.y
                )
            }

            override fun invoke(canvas: CanvasContext, point: Point2) = apply(canvas, point)
        }

        /**
         * Uses the same identity defaults as MatrixDefaultArgsParser but skips the zero-diagonal
         * correction. For example, [0, 0, 0, 0] keeps both diagonal entries at 0.
         */
        object FloatArrayArgsParser : (JSONArray) -> ParseResult<FloatArray> {
            override fun invoke(array: JSONArray): ParseResult<FloatArray> {
                return ParseResult.of(floatArrayOf(
                        array.optDouble(0, 1.0).toFloat(),
                        array.optDouble(1, 0.0).toFloat(),
                        array.optDouble(2, 0.0).toFloat(),
                        array.optDouble(3, 1.0).toFloat(),
                        array.optDouble(4, 0.0).toFloat(),
                        array.optDouble(5, 0.0).toFloat()
                ))
            }
        }
    }

    /**
     * Reads only the first entry as a string, converting non-string values to their string form.
     * Any later entries are ignored.
     */
    object StringArgsParser : (JSONArray) -> ParseResult<String> {
        override fun invoke(array: JSONArray): ParseResult<String> {
            val value = array.optString(0)
            return ParseResult.of(value)
        }
    }
}
