/*
 * Implements a 2D drawing context on the Android Canvas that the host element owns. Transform,
 * clip and drawing calls go straight to host.androidCanvas through drawOnCanvas. Path-building
 * calls only change the current PainterPath, until fillPath, strokePath or clip uses it. Paint
 * properties are delegated to PaintState, which supplies the fill, stroke and bitmap paints. save
 * and restore move the canvas save stack, PaintState's stack and pathStack together. Canvas work
 * is skipped while the host is inactive, and its exceptions are logged rather than thrown.
 */
package com.syvonix.lib.applet.painter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.base.paint.FontDelegate
import com.syvonix.lib.applet.canvas.base.paint.PaintProperties
import com.syvonix.lib.applet.canvas.base.paint.PaintState
import com.syvonix.lib.applet.canvas.base.paint.TextMetrics
import com.syvonix.lib.applet.canvas.base.geometry.PainterPath
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.bitmap.BitmapHolder
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.modules.log.FLog
import java.util.Stack
import kotlin.math.PI
import kotlin.math.min
import org.json.JSONObject

internal class Painter2D constructor(
    private val host: CanvasElement,
    private val state: PaintState = PaintState()
) : CanvasContext, PaintProperties by state {

    /**
     * The path under construction; save replaces it with a new instance instead of clearing it, so
     * the saved object stays intact on pathStack.
     */
    private var path = PainterPath()

    /**
     * Paths pushed by save and popped by restore, last in first out.
     */
    private val pathStack = Stack<PainterPath>()
    private val tempPath = PainterPath()

    /**
     * Reused oval bounds for arc, filled in on each call.
     */
    private val bounds = RectF()

    override fun save() = drawOnCanvas {
        it.save()
        state.save()
        pathStack.push(path)
        // Path commands after save start from an empty path; restore brings the saved one back.
        path = PainterPath()
    }

    override fun restore() = drawOnCanvas {
        // Count 1 is the canvas base level and Canvas.restore throws below it, so an extra restore
        // is ignored and the paint and path stacks are not popped either, keeping all three
        // aligned.
        if (it.saveCount > 1) {
            it.restore()
            state.restore()
            path = pathStack.pop()
        }
    }

    override fun fillPath() = drawOnCanvas {
        it.drawPath(path, state.fillPaint())
    }

    override fun strokePath() = drawOnCanvas {
        it.drawPath(path, state.strokePaint())
    }

    override fun measureText(text: String): TextMetrics = state.measureText(text)

    override fun paint() = state

    override fun setFont(font: String) = applyFont(FontDelegate.parse(font).toFont(host.androidContext))

    /**
     * Only the family changes: the style is normal and the current text size is carried over.
     */
    override fun setFontFamily(family: String) = applyFont(PaintProperties.Font(Typeface.create(family, Typeface.NORMAL), state.getFont().textSize))

    override fun beginPath() {
        // Clears in place; paths already saved on pathStack are separate objects and are
        // unaffected.
        path.reset()
    }

    override fun strokeRect(x: Float, y: Float, width: Float, height: Float) = drawOnCanvas {
        it.drawRect(x, y, x + width, y + height, state.strokePaint())
    }

    override fun lineTo(x: Float, y: Float) {
        path.lineTo(x, y)
    }

    override fun clearRect(x: Float, y: Float, width: Float, height: Float) = drawOnCanvas {
        it.save()
        // clipRect takes right and bottom, so the size is added to the origin, e.g. (10, 20, 30,
        // 40) clips x 10..40 and y 20..60; CLEAR then makes those pixels fully transparent, and
        // the surrounding save/restore drops the clip again.
        it.clipRect(x, y, width + x, height + y)
        it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        it.restore()
    }

    override fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float) {
        path.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y)
    }

    override fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float) {
        path.quadTo(cpx, cpy, x, y)
    }

    override fun arcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        path.addRoundCorner(x1, y1, x2, y2, radius)
    }

    override fun translate(x: Float, y: Float) = drawOnCanvas {
        it.translate(x, y)
    }

    override fun serialize(json: JSONObject): String {
        throw UnsupportedOperationException("Do not call this method. This method only available in WebCanvasContext2D")
    }

    override fun fillText(text: String, x: Float, y: Float) = drawOnCanvas {
        it.drawText(text, x, state.textY(y), state.fillPaint())
    }

    override fun moveTo(x: Float, y: Float) {
        path.moveTo(x, y)
    }

    override fun addRect(x: Float, y: Float, width: Float, height: Float) = drawToPath {
        // The rectangle is built in the scratch path and appended, so it is added to whatever the
        // current path already holds.
        it.addRect(x, y, width, height)
    }

    private val matrix = Matrix()
    override fun setTransform(
        scaleX: Float,
        skewY: Float,
        skewX: Float,
        scaleY: Float,
        translateX: Float,
        translateY: Float
    ) {
        // Back to the canvas's base (density) matrix, then the given one, as transform multiplies it.
        matrix.setScale(host.densityX, host.densityY)
        // The canvas now carries only the density scale, which transform reads back. With density
        // 2, setTransform(1, 0, 0, 1, 10, 0) maps x to 2x + 20.
        drawOnCanvas { it.setMatrix(matrix) }
        transform(scaleX, skewY, skewX, scaleY, translateX, translateY)
    }

    override fun fillRect(x: Float, y: Float, width: Float, height: Float) = drawOnCanvas {
        it.drawRect(x, y, x + width, y + height, state.fillPaint())
    }

    override fun strokeText(text: String, x: Float, y: Float) = drawOnCanvas {
        it.drawText(text, x, state.textY(y), state.strokePaint())
    }

    override fun arc(
        x: Float,
        y: Float,
        radius: Float,
        startAngle: Float,
        endAngle: Float,
        anticlockwise: Boolean
    ) {

        // Angles arrive in radians, Path.arcTo expects degrees
        val startAngleDeg = (startAngle / PI * 180).toFloat()
        val endAngleDeg = (endAngle / PI * 180).toFloat()
        // Bounding square of the circle, which arcTo requires.
        bounds.set(x - radius, y - radius, x + radius, y + radius)
        val sweep = endAngleDeg - startAngleDeg
        // For example, 0 to 2π gives a sweep of 360, drawn as 180 + 180; a sweep of -360 gives
        // -180 twice.
        if (sweep != 0f && sweep % 360f == 0f) {
            // A full circle is drawn as two half arcs, since arcTo treats a 360 degree sweep as 0
            val offset = if (sweep < 0) -180f else 180f
            path.arcTo(bounds, startAngleDeg, offset)
            path.arcTo(bounds, startAngleDeg + offset, offset)
        } else {
            // Anticlockwise from 0 to 90 degrees gives 90 - 360 = -270. Clockwise from 270 to 90
            // gives 90 + 360 - 270 = 180.
            val newSweep = if (anticlockwise) {
                if (endAngleDeg > startAngleDeg) sweep - 360 else sweep
            } else {
                if (endAngleDeg < startAngleDeg) endAngleDeg + 360 - startAngleDeg else sweep
            }
            path.arcTo(bounds, startAngleDeg, newSweep)
        }
    }

    override fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float) {
        path.ellipse(x, y, radiusX, radiusY, rotation)
    }

    override fun closePath() {
        path.close()
    }

    override fun rotate(angle: Float) = drawOnCanvas {
        // Radians to degrees for Canvas.rotate, e.g. π/2 becomes 90.
        it.rotate((angle / PI * 180).toFloat())
    }

    override fun scale(x: Float, y: Float) = drawOnCanvas {
        it.scale(x, y)
    }

    override fun transform(
        scaleX: Float,
        skewY: Float,
        skewX: Float,
        scaleY: Float,
        translateX: Float,
        translateY: Float
    ) {
        // Copies the canvas's current matrix into the shared field.
        drawOnCanvas { it.getMatrix(matrix) }
        // The values are row-major for a 3x3 affine matrix. preConcat applies the new transform to
        // coordinates before the existing one, so it composes with earlier transforms.
        matrix.preConcat(Matrix().apply { setValues(floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, 0f, 0f, 1f)) })
        drawOnCanvas { it.setMatrix(matrix) }
    }

    private val srcRect = Rect()
    private val dstRect = Rect()
    override fun drawImage(
        image: BitmapHolder,
        sx: Int,
        sy: Int,
        sw: Int,
        sh: Int,
        dx: Int,
        dy: Int,
        dw: Int,
        dh: Int
    ) = drawOnCanvas {
        image.bitmap?.let { bitmap ->
            srcRect.set(sx, sy, min(sw + sx, image.width), min(sy + sh, image.height))
            // The destination is not clamped; drawBitmap scales the source rectangle into it.
            dstRect.set(dx, dy, dw + dx, dh + dy)
            it.drawBitmap(bitmap, srcRect, dstRect, state.bitmapPaint())
        }
    }

    override fun createImageData(x: Int, y: Int, width: Int, height: Int): BitmapBuffer {
        TODO("Not yet implemented")
    }

    override fun putImageData(
        imageData: BitmapBuffer,
        dx: Int,
        dy: Int,
        dirtyX: Int,
        dirtyY: Int,
        dirtyWidth: Int,
        dirtyHeight: Int
    ) {
        // Only the dirty region is copied, at the same size, offset by dx and dy. For example, dx
        // 10, dirtyX 5 and dirtyWidth 20 give source x 5..25 and destination x 15..35.
        srcRect.set(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
        dstRect.set(dx + dirtyX, dy + dirtyY, dx + dirtyWidth + dirtyX, dy + dirtyHeight + dirtyY)
        drawOnCanvas {
            it.drawBitmap(imageData.bitmap, srcRect, dstRect, state.bitmapPaint())
        }
    }

    private fun currentCanvas(): Canvas {
        // Read on every call rather than stored, so each draw uses the host's current canvas.
        return host.androidCanvas
    }

    override fun clip() {
        // Intersects the current clip with the current path; an enclosing save/restore undoes it.
        drawOnCanvas { it.clipPath(path) }
    }

    override fun reset() = drawOnCanvas {
        // Back to the base level (count 1): every save, with its clip and transform, is undone.
        it.restoreToCount(1)
        // Saved paths are dropped along with the canvas levels, and the paint state goes back to
        // its defaults.
        pathStack.clear()
        state.reset()
    }

    // Runs the block on the host's canvas only while the host is active; failures are logged, not thrown
    @Synchronized
    private fun drawOnCanvas(block: (Canvas) -> Unit): Unit = if (host.isActive()) {
        try {
            block(currentCanvas())
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w(TAG, null, t)
        }
    } else {
    }

    // Builds a shape in a scratch path and appends it to the current path
    private inline fun drawToPath(block: (PainterPath) -> Unit) {
        // The scratch path is reset first so that shapes from earlier calls are not appended
        // again.
        tempPath.reset()
        val p = path
        block(tempPath)
        p.addPath(tempPath)
    }

    companion object {
        private const val TAG = "Painter2D"
    }

}
