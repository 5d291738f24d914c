/*
 * Gives a drawing surface backed by an in-memory ARGB_8888 bitmap sized to physicalSize, drawn on
 * through an Android Canvas wrapped around that bitmap and a BitmapCropLayer context built on this
 * host. The canvas is scaled once by densityX/densityY at construction, so draws use logical
 * units. The secondary constructor copies an existing element's context, sizes and id, adding
 * "-offscreen" to the id.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.BitmapCropLayer
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.LogicSize
import com.syvonix.lib.applet.utils.Size

class OffscreenCanvas2D(override val androidContext: Context,
                        override val canvasId: String,
                        override val physicalSize: Size,
                        override val logicSize: LogicSize = LogicSize(physicalSize.width.pxToDp(androidContext), physicalSize.height.pxToDp(androidContext)))
    : CanvasHost {

    /**
     * Width and height are truncated to Int; Bitmap.createBitmap throws if either ends up zero or
     * negative.
     */
    override val bitmap = Bitmap.createBitmap(physicalSize.width.toInt(), physicalSize.height.toInt(), Bitmap.Config.ARGB_8888)

    override val androidCanvas = Canvas(bitmap)

    override val canvasContext: CanvasContext = BitmapCropLayer(this)

    private val ready = true

    init {
        // Runs after the bitmap and canvas initializers above. If densityX is 2, a logical x of 10
        // lands on pixel 20.
        androidCanvas.scale(densityX, densityY)
    }

    constructor(element: CanvasElement) : this(
            element.androidContext,
            element.canvasId + "-offscreen",
            element.physicalSize,
            element.logicSize
    )

    override fun setLogicSize(width: Float, height: Float) {

    }

    override fun isReady() = ready

    override val screenType: Int
        get() = 1

    override fun release() {

    }

    fun recycle() {
        // Frees the pixel memory, so the bitmap and androidCanvas must not be drawn on afterwards.
        bitmap.recycle()
    }

    companion object
}
