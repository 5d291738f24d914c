/*
 * Holds the canvas paint properties in one Values record, with a stack of copies for save and
 * restore, and builds a single shared Paint from the current record on each request. fillPaint,
 * strokePaint, bitmapPaint, measureText and textY all reset and reconfigure that same Paint. A
 * Paint handed out earlier therefore changes when another is asked for, so callers use it before
 * the next request. Setters only change the current record and take effect at the next request.
 */
package com.syvonix.lib.applet.canvas.base.paint

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import java.util.Stack

/**
 * The 2D context's paint properties (fill and stroke style, line, font, text alignment, alpha,
 * shadow, composite), kept across save/restore; hands out the paints a draw call uses.
 */
class PaintState : PaintProperties {

    /**
     * The copy is shallow: font, shadow and dash objects are shared between a saved record and the
     * current one, which holds because the setters here replace those objects rather than change
     * them.
     */
    private class Values(
        var fill: Int = Color.BLACK, var stroke: Int = Color.BLACK, var lineWidth: Float = 1f,
        var join: Paint.Join = Paint.Join.MITER, var miter: Float = 10f, var font: PaintProperties.Font = PaintProperties.Font(Typeface.DEFAULT, 10f),
        var align: Paint.Align = Paint.Align.LEFT, var baseline: String = "alphabetic", var alpha: Float = 1f,
        var shadow: CanvasShadow? = null, var dash: PaintProperties.LineDash? = null, var composite: PorterDuff.Mode? = null,
    ) {
        fun copy() = Values(fill, stroke, lineWidth, join, miter, font, align, baseline, alpha, shadow, dash, composite)
    }

    private var values = Values()
    /**
     * Holds the copies taken at save; restore pops the latest.
     */
    private val saved = Stack<Values>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun save() {
        saved.push(values.copy())
    }

    fun restore() {
        // A restore with nothing saved leaves the state as it is.
        if (saved.isNotEmpty()) values = saved.pop()
    }

    /**
     * Drops every saved state too, so a restore right after reset does nothing.
     */
    fun reset() {
        saved.clear()
        values = Values()
    }

    fun fillPaint(): Paint = paintFor(values.fill, Paint.Style.FILL)

    fun strokePaint(): Paint = paintFor(values.stroke, Paint.Style.STROKE)

    /**
     * Images ignore the fill colour: opaque black scaled by the global alpha, so alpha 0.5 gives a
     * paint alpha of 127.
     */
    fun bitmapPaint(): Paint = paintFor(Color.BLACK, Paint.Style.FILL).apply { alpha = (values.alpha * 255).toInt() }

    fun measureText(text: String) = TextMetrics(paintFor(values.fill, Paint.Style.FILL).measureText(text))

    /** The baseline's y for a text drawn at [y] with the current text baseline. */
    fun textY(y: Float): Float {
        // In Android font metrics the ascent is negative and the descent positive, both measured
        // from the baseline.
        val metrics = paintFor(values.fill, Paint.Style.FILL).fontMetrics
        // With ascent -8 and descent 2, text at y 20 gets its baseline at 28 for "top", 23 for
        // "middle" and 18 for "bottom"; other names, alphabetic included, keep y.
        return when (values.baseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    /** The current font with another size. */
    fun scaleFloat(size: Float) = values.font.withTextSize(size)

    fun setGlobalCompositeOp(op: String) {
        // An unknown name maps to null, which clears the composite so the next paint draws with
        // the default mode.
        values.composite = COMPOSITES[op]
    }

    fun setShadow(shadow: CanvasShadow) {
        values.shadow = shadow
    }

    /**
     * Every request starts from reset() on the shared Paint, so no shadow, xfermode or dash
     * carries over from the previous request.
     */
    private fun paintFor(color: Int, style: Paint.Style) = paint.apply {
        reset()
        flags = Paint.ANTI_ALIAS_FLAG
        this.style = style
        this.color = color
        // The colour's own alpha is scaled by the global alpha: alpha 200 at global alpha 0.5
        // gives 100.
        alpha = (Color.alpha(color) * values.alpha).toInt()
        strokeWidth = values.lineWidth
        strokeJoin = values.join
        strokeMiter = values.miter
        typeface = values.font.typeface
        textSize = values.font.textSize
        textAlign = values.align
        // A new DashPathEffect is built on each request from the stored intervals and phase.
        pathEffect = values.dash?.let { DashPathEffect(it.intervals, it.phase) }
        values.shadow?.let { setShadowLayer(it.blur, it.offsetX, it.offsetY, it.color) }
        values.composite?.let { xfermode = PorterDuffXfermode(it) }
    }

    override fun getFont() = values.font
    override fun setFont(font: PaintProperties.Font) { values.font = font }
    /**
     * "start" and unknown names map to LEFT; "end" maps to RIGHT like "right".
     */
    override fun setTextAlign(align: String) { values.align = when (align) { "center" -> Paint.Align.CENTER; "right", "end" -> Paint.Align.RIGHT; else -> Paint.Align.LEFT } }
    override fun setTextBaseline(baseline: String) { values.baseline = baseline }
    /**
     * Direction and kerning are accepted but not stored.
     */
    override fun setDirection(direction: String) {}
    override fun setFontKerning(kerning: String) {}
    override fun setLineWidth(width: Float) { values.lineWidth = width }
    /**
     * valueOf takes the uppercased name, so "round" becomes ROUND; a name that is not a Paint.Join
     * leaves the join unchanged.
     */
    override fun setLineJoin(join: String) { runCatching { Paint.Join.valueOf(join.uppercase()) }.onSuccess { values.join = it } }
    override fun setMiterLimit(limit: Float) { values.miter = limit }
    /**
     * Each shadow part replaces the whole shadow with a copy that differs in one field; with no
     * shadow yet, the other fields start as transparent and zero.
     */
    override fun setShadowOffsetX(offsetX: Float) { values.shadow = shadowWith(offsetX = offsetX) }
    override fun setShadowOffsetY(offsetY: Float) { values.shadow = shadowWith(offsetY = offsetY) }
    override fun setShadowBlur(blur: Float) { values.shadow = shadowWith(blur = blur) }
    override fun setFillStyle(style: CanvasShadow) { values.fill = style.color }
    override fun setStrokeStyle(style: CanvasShadow) { values.stroke = style.color }
    /**
     * Alpha is clamped, so 1.4 stores 1 and -0.2 stores 0.
     */
    override fun setGlobalAlpha(alpha: Float) { values.alpha = alpha.coerceIn(0f, 1f) }
    /**
     * One colour sets both fill and stroke.
     */
    override fun setColor(color: Int) { values.fill = color; values.stroke = color }
    override fun setLineDash(lineDash: PaintProperties.LineDash) { values.dash = lineDash }

    private fun shadowWith(offsetX: Float? = null, offsetY: Float? = null, blur: Float? = null) = (values.shadow ?: CanvasShadow(Color.TRANSPARENT)).let {
        CanvasShadow(it.color, offsetX ?: it.offsetX, offsetY ?: it.offsetY, blur ?: it.blur)
    }

    private companion object {
        /**
         * Maps page composite names to Porter-Duff modes; "lighter" is ADD and "copy" is SRC.
         */
        val COMPOSITES = mapOf(
            "source-over" to PorterDuff.Mode.SRC_OVER, "source-in" to PorterDuff.Mode.SRC_IN, "source-out" to PorterDuff.Mode.SRC_OUT,
            "source-atop" to PorterDuff.Mode.SRC_ATOP, "destination-over" to PorterDuff.Mode.DST_OVER, "destination-in" to PorterDuff.Mode.DST_IN,
            "destination-out" to PorterDuff.Mode.DST_OUT, "destination-atop" to PorterDuff.Mode.DST_ATOP, "lighter" to PorterDuff.Mode.ADD,
            "copy" to PorterDuff.Mode.SRC, "xor" to PorterDuff.Mode.XOR, "multiply" to PorterDuff.Mode.MULTIPLY, "screen" to PorterDuff.Mode.SCREEN,
        )
    }
}
