package com.syvonix.lib.applet.canvas

import android.content.Context
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.render.RenderTaskRegistry
import com.syvonix.lib.applet.canvas.render.SurfaceRenderCallback

/**
 * A web game's canvas on the screen: a surface with a render loop of its own (`canvas/render`), started with
 * its first surface and stopped when the view leaves the window. The loop runs the render tasks added
 * here on its thread as the thread and the surface come and go.
 */
abstract class BaseCanvasView(context: Context) : SurfaceView(context) {

    private val registry = RenderTaskRegistry()

    private val renderCallback = SurfaceRenderCallback(registry)

    /** The screen's pixels per logical pixel, across and down. */
    abstract val pixelRatioX: Float
    abstract val pixelRatioY: Float

    init {
        holder.addCallback(renderCallback)
    }

    fun addRenderTask(task: RenderTaskRegistry.RenderTask) {
        registry.tasks.add(task)
    }

    fun removeRenderTask(task: RenderTaskRegistry.RenderTask) {
        registry.tasks.remove(task)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (renderCallback.isRunning) renderCallback.stop()
    }
}
