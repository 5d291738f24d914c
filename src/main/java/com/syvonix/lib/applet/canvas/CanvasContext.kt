/*
 * Declares the 2D drawing calls a canvas context answers, and gives the convenience names default
 * bodies that forward to a core call. Implementations write only the abstract core; close, point,
 * rect, rectF, setMatrix and the string and apply forms come for free. Colour strings are parsed
 * by ColorUtil into a CanvasShadow before they reach the abstract setters. Composite and shadow
 * defaults go through paint(), so they change whatever PaintState the implementation returns
 * there.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.paint.CanvasShadow
import com.syvonix.lib.applet.canvas.base.paint.PaintProperties
import com.syvonix.lib.applet.canvas.base.paint.PaintState
import com.syvonix.lib.applet.canvas.base.paint.TextMetrics
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.bitmap.BitmapHolder
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject

/**
 * A canvas's 2D context: the calls of a page's canvas (paths, shapes, text, images, transforms,
 * paint properties), as the canvas actions apply them.
 */
interface CanvasContext : PaintProperties {

    fun save()
    fun restore()
    fun reset()
    fun beginPath()
    fun closePath()
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
    fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float)
    fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float)
    fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, anticlockwise: Boolean)
    fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float)
    fun addRect(x: Float, y: Float, width: Float, height: Float)
    fun fillPath()
    fun strokePath()
    fun clip()
    fun fillRect(x: Float, y: Float, width: Float, height: Float)
    fun strokeRect(x: Float, y: Float, width: Float, height: Float)
    fun clearRect(x: Float, y: Float, width: Float, height: Float)
    fun fillText(text: String, x: Float, y: Float)
    fun strokeText(text: String, x: Float, y: Float)
    fun measureText(text: String): TextMetrics
    fun translate(x: Float, y: Float)
    fun scale(x: Float, y: Float)
    fun rotate(angle: Float)
    fun transform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float)
    fun setTransform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float)
    /**
     * The source rectangle sx, sy, sw, sh of the image is drawn into the destination rectangle dx,
     * dy, dw, dh.
     */
    fun drawImage(image: BitmapHolder, sx: Int, sy: Int, sw: Int, sh: Int, dx: Int, dy: Int, dw: Int, dh: Int)
    fun createImageData(x: Int, y: Int, width: Int, height: Int): BitmapBuffer
    fun putImageData(imageData: BitmapBuffer, dx: Int, dy: Int, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int)
    fun serialize(json: JSONObject): String
    fun paint(): PaintState
    fun setFont(font: String)
    fun setFontFamily(family: String)

    /** Nothing is held back: each call draws at once. */
    fun flush() {}

    /**
     * close, point, rect and rectF are other names for closePath, moveTo and addRect; rect and
     * rectF behave the same.
     */
    fun close() = closePath()

    fun point(x: Float, y: Float) = moveTo(x, y)

    fun rect(x: Float, y: Float, width: Float, height: Float) = addRect(x, y, width, height)

    fun rectF(x: Float, y: Float, width: Float, height: Float) = addRect(x, y, width, height)

    /** A line towards (x1, y1) ending in an arc of [radius] that turns towards (x2, y2). */
    fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float)

    /**
     * Arguments run a, b, c, d, e, f as in setTransform: a and d are the scales, b is skewY, c is
     * skewX, and e and f translate.
     */
    fun setMatrix(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) = setTransform(a, b, c, d, e, f)

    /**
     * Needs at least six values; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    fun setTransform(values: FloatArray) = setTransform(values[0], values[1], values[2], values[3], values[4], values[5])

    /** The global alpha, from a channel value already turned into 0..1. */
    fun setColor(alpha: Float) = setGlobalAlpha(alpha)

    /**
     * The colour string is parsed by ColorUtil and wrapped in a CanvasShadow whose offsets and
     * blur take the constructor defaults of zero.
     */
    fun setFillStyle(style: String) = setFillStyle(CanvasShadow(ColorUtil.parseColor(style)))

    fun setStrokeStyle(style: String) = setStrokeStyle(CanvasShadow(ColorUtil.parseColor(style)))

    /**
     * These defaults act on the context's current paint state through paint() or the
     * PaintProperties setters, so a save or restore there covers them too.
     */
    fun setGlobalCompositeOp(op: String) = paint().setGlobalCompositeOp(op)

    fun applyLineWidth(width: Float) = setLineWidth(width)

    fun applyMiterLimit(limit: Float) = setMiterLimit(limit)

    fun applyFont(font: PaintProperties.Font) = setFont(font)

    /**
     * applyShadow and setShadow do the same thing.
     */
    fun applyShadow(shadow: CanvasShadow) = paint().setShadow(shadow)

    fun setShadow(shadow: CanvasShadow) = paint().setShadow(shadow)

    fun lineDash(lineDash: PaintProperties.LineDash) = setLineDash(lineDash)
}
