/*
 * Draws onto a SurfaceView surface, one frame at a time. Reading androidCanvas locks the surface,
 * fills it white, applies the density scale and saves a layer. release() then restores that state,
 * posts the frame and clears the reference, so the next read starts a new frame. Each surface
 * change locks a canvas, marks the context ready, resets it, resizes and redraws. The view is
 * registered with CanvasRegistry while attached to a window. The logic size follows the physical
 * size until scale() sets it explicitly.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
class OnscreenCanvas2D(context: Context, override val canvasId: String) : SurfaceView(context), CanvasElement {
    val type: String = "2d"

    override var screenType: Int = 0
        private set

    /**
     * Lazy, so the view's size is read at first access; resize() keeps it current afterwards
     * through set.
     */
    override val physicalSize by lazy { MutableSize(width, height) }
    /**
     * Same as physicalSize, but from the measured size converted with pxToDp.
     */
    override val logicSize by lazy { MutableSizeF(measuredWidth.pxToDp(androidContext), measuredHeight.pxToDp(androidContext)) }

    // While locked, the logic size follows the physical size on resize
    private var logicSizeLocked = true

    override val canvasContext: Canvas2DContext = Canvas2DContext(this)

    override val androidContext: Context
        get() = context

    private val finCanvasManager: CanvasRegistry by lazy {
        CanvasRegistry.getInstance(context.cast())
    }
    /**
     * Holds the locked surface canvas between the first androidCanvas read of a frame and
     * release().
     */
    private var canvas: Canvas? = null

    override val androidCanvas: Canvas
        get() {
            if (canvas == null) {
                canvas = holder.lockCanvas()
                canvas?.drawColor(Color.WHITE)
                canvas?.scale(densityX, densityY)
                canvas?.run {
                    val bounds = Paint()
                    // The layer collects the frame's drawing until restoreToCount(1) in release()
                    // composites it.
                    saveLayer(0f, 0f, width.toFloat(), height.toFloat(), bounds, Canvas.ALL_SAVE_FLAG)
                }
            }
            return canvas!!
        }

    init {
        holder.setFormat(PixelFormat.RGBA_8888)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(surfaceHolder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                // Read only for its side effect of locking and preparing a canvas before the
                // context is marked ready.
                androidCanvas
                canvasContext.setCanvasReady(true)
                canvasContext.reset()
                // Uses the measured size rather than the width and height passed to the callback.
                resize(measuredWidth, measuredHeight)
                canvasContext.redraw()
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder?) {
            }

            override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
            }
        })
    }

    override fun isActive(): Boolean {
        return holder.surface.isValid
    }

    override fun release() {
        // With no valid surface nothing is posted, and any held canvas reference is kept.
        if (!holder.surface.isValid)
            return

        canvas?.apply {
            // Drops the saved layer and the scale before posting, so the next frame starts
            // unscaled.
            restoreToCount(1)
            holder.unlockCanvasAndPost(this)
            canvas = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with removeCanvas in onDetachedFromWindow, so the registry holds the view only
        // while it is attached.
        finCanvasManager.addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.removeCanvas(this)
    }

    fun resize(width: Int, height: Int) {
        val densityX = this.densityX
        val densityY = this.densityY
        physicalSize.set(width, height)
        if (isLogicSizeLocked()) {
            // For example, 1080 px with densityX 2.5 gives a logic width of 432.
            logicSize.set(width / densityX, height / densityY)
        }
    }

    override fun scale(x: Float, y: Float) {
        logicSize.set(x, y)
        // After this call, resize() changes only the physical size.
        logicSizeLocked = false
    }

    fun isLogicSizeLocked(): Boolean = logicSizeLocked

    companion object
}
