package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import kotlin.math.min
import kotlin.math.roundToInt

class BitmapCropLayer(private val source: CanvasHost) : CanvasOperation(source) {

    override fun crop(x: Int, y: Int, width: Int, height: Int): BitmapBuffer {
        val srcWidth = source.logicSize.width
        val srcHeight = source.logicSize.height
        // The host bitmap is first scaled to the logical size, so x, y, width and height are read
        // in logical units.
        val scaledSrc = Bitmap.createScaledBitmap(
                source.bitmap,
                srcWidth.toFloat().roundToInt(),
                srcHeight.toFloat().roundToInt(),
                true
        )
        // Width and height are capped at what lies right of x and below y in the scaled bitmap. For
        // example, a 500-wide request at x 20 on a 320-wide bitmap becomes 300. x and y are passed
        // on unchanged.
        val clippedWidth = min(width, scaledSrc.width - x)
        val clippedHeight = min(height, scaledSrc.height - y)
        val newBitmap = Bitmap.createBitmap(
                scaledSrc,
                x,
                y,
                clippedWidth,
                clippedHeight
        )
        // Only newBitmap is returned, so scaledSrc is recycled after the crop is taken from it.
        scaledSrc.recycle()
        return BitmapBuffer(newBitmap)
    }

    companion object
}
