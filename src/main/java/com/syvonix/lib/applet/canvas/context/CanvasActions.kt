/*
 * Turns a page's draw calls, each a method name with a JSON array of arguments, into calls on a
 * CanvasContext. The actions map gives every name a factory. apply asks that factory for a parser,
 * parses the array, and runs execute only when parsing succeeded, so bad arguments drop one call
 * without stopping the rest. The private builders adapt different parser and step shapes to the
 * one ActionFactory interface: lambdas, CanvasOperation parsers, argument-less steps and
 * ready-made parser classes.
 */
package com.syvonix.lib.applet.canvas.context

import android.graphics.BitmapFactory
import com.syvonix.lib.applet.canvas.*
import com.syvonix.lib.applet.canvas.base.paint.CanvasShadow
import com.syvonix.lib.applet.canvas.base.paint.PaintProperties
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.bitmap.BitmapHolder
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONArray

/**
 * The draw calls of a page's canvas by method name: each name's factory makes the parser of its
 * arguments (a JSON array) and the step that applies them to the canvas's context.
 */
object CanvasActions {

    /**
     * A parser paired with its step: parse turns the JSON arguments into T, and execute applies
     * that T to the context.
     */
    interface ArgParser<T> {
        fun execute(context: CanvasContext, arg: T)
        fun parse(array: JSONArray): ParseResult<T>
    }

    /** Parsed arguments, or none (the call is then skipped). */
    class ParseResult<T> private constructor(val value: T?, val isSuccess: Boolean) {
        /**
         * Only these two make a result; empty carries a null value with isSuccess false, and apply
         * checks isSuccess before running the step.
         */
        companion object {
            fun <T> success(value: T) = ParseResult(value, true)
            fun <T> empty() = ParseResult<T>(null, false)
        }
    }

    /**
     * apply asks for a parser on every call it makes.
     */
    interface ActionFactory {
        fun createAction(): ArgParser<*>
    }

    data class Point2(var x: Float, var y: Float)

    class TextArgs(val text: String, val x: Float, val y: Float)

    class DrawImageArgs(val image: BitmapHolder?, val sx: Int, val sy: Int, val sw: Int, val sh: Int, val dx: Int, val dy: Int, val dw: Int, val dh: Int)

    class PutImageArgs(val buffer: BitmapBuffer, val x: Float, val y: Float, val dirtyX: Int, val dirtyY: Int, val dirtyWidth: Int, val dirtyHeight: Int)

    /** A transform (a, b, c, d, e, f), then the global alpha, line width and miter limit. */
    class TransformArgs(val first: FloatArray, val second: Float, val third: Float, val fourth: Float)

    /**
     * Wraps a lambda parser and a step into a FunctionalOpFactory; the step's lambda gets the
     * context as its receiver and the parsed value as its argument.
     */
    private fun <T> op(parser: (JSONArray) -> ParseResult<T>, action: (CanvasContext, T) -> Unit) = FunctionalOpFactory(parser) { action(this, it) }

    /**
     * JvmName keeps this overload apart from the one above on the JVM, where both erase to the
     * same signature. The CanvasOperation result is rewrapped with ParseResult.success, so this
     * path never reports empty.
     */
    @JvmName("opOf")
    private fun <T : Any> op(parser: (JSONArray) -> CanvasOperation.ParseResult<T>, action: (CanvasContext, T) -> Unit) =
        FunctionalOpFactory({ ParseResult.success(parser(it).value) }) { action(this, it) }

    /**
     * For steps with no arguments: UnitOpFactory builds the parser and is invoked at once, and the
     * step receives Unit.
     */
    private fun unit(action: (CanvasContext, Unit) -> Unit) = object : ActionFactory {
        override fun createAction() = UnitOpFactory { action(this, it) }()
    }

    /**
     * For parser classes that carry their own step, such as ColorChannelParser and
     * ImageDataParser.
     */
    private fun parser(make: () -> ArgParser<*>) = object : ActionFactory {
        override fun createAction() = make()
    }

    /**
     * The page's scale call goes through ScaleCommandApplier, with the parsed point converted to
     * CanvasOperation's Point2.
     */
    private val toOperationPoint: (CanvasContext, Point2) -> Unit = { c, p -> CanvasOperation.TransformCommands.ScaleCommandApplier(c, CanvasOperation.Point2(p.x, p.y)) }

    /** [path (a file on the device), dx, dy, dw, dh] or [path, sx, sy, sw, sh, dx, dy, dw, dh]. */
    private val imageArgs: (JSONArray) -> ParseResult<DrawImageArgs> = { a ->
        val bitmap = BitmapFactory.decodeFile(a.optString(0))
        val image = bitmap?.let { BitmapBuffer(it) }
        val n = IntArray(a.length() - 1) { a.optDouble(it + 1, 0.0).toInt() }
        when {
            // A path that decodes to no bitmap skips the call, whatever numbers follow.
            image == null -> ParseResult.empty()
            // Eight or more numbers give the source rectangle, then the destination rectangle.
            n.size >= 8 -> ParseResult.success(DrawImageArgs(image, n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]))
            // Four to seven numbers use the first four as the destination, for the whole image;
            // [path, 10, 20, 50, 40] scales the image into 50 by 40 at (10, 20).
            n.size >= 4 -> ParseResult.success(DrawImageArgs(image, 0, 0, image.width, image.height, n[0], n[1], n[2], n[3]))
            // Two or three numbers place the whole image at (dx, dy) at its own size; with fewer,
            // the call is skipped.
            n.size >= 2 -> ParseResult.success(DrawImageArgs(image, 0, 0, image.width, image.height, n[0], n[1], image.width, image.height))
            else -> ParseResult.empty()
        }
    }

    /** [offsetX, offsetY, blur, colour]. */
    private val shadowArgs: (JSONArray) -> ParseResult<CanvasShadow> = { a ->
        ParseResult.success(CanvasShadow(ColorUtil.parseColor(a.optString(3)), a.optDouble(0, 0.0).toFloat(), a.optDouble(1, 0.0).toFloat(), a.optDouble(2, 0.0).toFloat()))
    }

    /** [[intervals...], phase]. */
    private val dashArgs: (JSONArray) -> ParseResult<PaintProperties.LineDash> = { a ->
        val intervals = a.optJSONArray(0) ?: JSONArray()
        ParseResult.success(PaintProperties.LineDash(FloatArray(intervals.length()) { intervals.optDouble(it, 0.0).toFloat() }, a.optDouble(1, 0.0).toFloat()))
    }

    private val stringArgs = CanvasOperation.StringArgsParser

    /**
     * Keys are the page's draw-call method names, and a name missing here makes apply return
     * false. quadraticCurveTo reads its four numbers through the rect parser and passes x, y,
     * width and height on as cpx, cpy, x and y.
     */
    val actions: Map<String, ActionFactory> = mapOf(
        "save" to unit(CanvasOperation.DrawCommands.SaveCommandApplier),
        "restore" to unit(CanvasOperation.DrawCommands.RestoreCommandApplier),
        "reset" to unit(ResetAction),
        "flush" to unit(CanvasOperation.DrawCommands.FlushCommandApplier),
        "beginPath" to unit(BeginPathAction),
        "closePath" to unit(CanvasOperation.DrawCommands.CloseCommandApplier),
        "fill" to unit { c, _ -> c.fillPath() },
        "stroke" to unit { c, _ -> c.strokePath() },
        "clip" to unit { c, _ -> c.clip() },
        "moveTo" to op(PointArgsParser) { c, p -> c.moveTo(p.x, p.y) },
        "lineTo" to op(PointArgsParser) { c, p -> c.lineTo(p.x, p.y) },
        "bezierCurveTo" to op(CanvasOperation.TransformCommands.FloatArrayArgsParser) { c, v -> c.bezierCurveTo(v[0], v[1], v[2], v[3], v[4], v[5]) },
        "quadraticCurveTo" to op(CanvasOperation.DrawCommands.RectArgsParser) { c, r -> c.quadraticCurveTo(r.x, r.y, r.width, r.height) },
        "rect" to op(CanvasOperation.DrawCommands.RectArgsParser, CanvasOperation.DrawCommands.RectCommandApplier),
        "arc" to op(CanvasOperation.DrawCommands.MatrixArgsParser, CanvasOperation.DrawCommands.MatrixCommandApplier),
        "arcTo" to op(CanvasOperation.DrawCommands.Matrix5ArgsParser, CanvasOperation.DrawCommands.Matrix5CommandApplier),
        "fillRect" to op(RectParser, FillRectAction),
        "strokeRect" to op(RectParser, StrokeRectAction),
        "clearRect" to op(RectParser, ClearRectAction),
        "fillText" to op(TextArgsParser, FillTextAction),
        "strokeText" to op(TextArgsParser, StrokeTextAction),
        "translate" to op(PointArgsParser, TranslateAction),
        "scale" to op(PointArgsParser, toOperationPoint),
        "rotate" to op(FloatParser, CanvasOperation.TransformCommands.FloatCommandApplier),
        "transform" to op(CanvasOperation.TransformCommands.MatrixDefaultArgsParser, CanvasOperation.TransformCommands.MatrixDefaultCommandApplier),
        "setTransform" to op(CanvasOperation.TransformCommands.FloatArrayArgsParser, CanvasOperation.TransformCommands.FloatArrayCommandApplier),
        "setFillStyle" to op(stringArgs, SetFillStyleAction),
        "setStrokeStyle" to op(stringArgs, SetStrokeStyleAction),
        "setFont" to op(stringArgs, SetFontAction),
        "setFontFamily" to op(stringArgs, SetFontFamilyAction),
        "setFontSize" to op(FloatParser, ScaleFloatAction),
        "setTextAlign" to op(stringArgs) { c, s -> c.setTextAlign(s) },
        "setTextBaseline" to op(stringArgs) { c, s -> c.setTextBaseline(s) },
        "setLineJoin" to op(stringArgs) { c, s -> c.setLineJoin(s) },
        "setLineWidth" to op(FloatParser, SetLineWidthAction),
        "setMiterLimit" to op(FloatParser, SetMiterLimitAction),
        "setLineDash" to op(dashArgs, LineDashAction),
        "setGlobalAlpha" to parser { ColorChannelParser() },
        "setGlobalCompositeOperation" to op(stringArgs, SetGlobalCompositeOpAction),
        "setShadow" to op(shadowArgs, SetShadowAction),
        "drawImage" to op(imageArgs, DrawImageAction),
        "putImageData" to parser { ImageDataParser() },
    )

    /** Applies one draw call to [context]; false for a name no action answers. */
    @Suppress("UNCHECKED_CAST")
    fun apply(context: CanvasContext, method: String, data: JSONArray): Boolean {
        // The cast to ArgParser<Any?> is unchecked; it holds as long as each factory's parser and
        // step agree on T, which the typed builders above ensure.
        val action = actions[method]?.createAction() as ArgParser<Any?>? ?: return false
        val parsed = action.parse(data)
        // A failed parse still returns true: the name was known, and only this call was skipped.
        if (parsed.isSuccess) action.execute(context, parsed.value)
        return true
    }
}
