/*
 * Forwards render-thread and surface lifecycle events to every task in renderLoop.tasks. Each
 * handler first copies the task list, so tasks added or removed during dispatch leave the loop
 * undisturbed. The clear afterwards empties only the copy, not the registry. Thread-ready and
 * surface events go through runOnRenderThread, while onRenderStop notifies tasks on whichever
 * thread calls it.
 */
package com.syvonix.lib.applet.canvas.render

import android.view.SurfaceHolder
import com.syvonix.lib.applet.canvas.render.loop.SurfaceCallbackBase

class SurfaceRenderCallback internal constructor(internal val renderLoop: RenderTaskRegistry) : SurfaceCallbackBase() {

    override fun onThreadReady() {
        super.onThreadReady()
        runOnRenderThread {
            ArrayList(renderLoop.tasks)
                .apply {
                    forEach { it.onThreadCreated() }
                    clear()
                }
        }
    }

    override fun onRenderStop() {
        super.onRenderStop()
        ArrayList(renderLoop.tasks)
            .apply {
                forEach { it.onThreadDestroyed() }
                clear()
            }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        runOnRenderThread {
            ArrayList(renderLoop.tasks)
                .apply {
                    forEach { it.onSurfaceCreated() }
                    clear()
                }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        super.surfaceDestroyed(holder)
        runOnRenderThread {
            ArrayList(renderLoop.tasks)
                .apply {
                    forEach { it.onSurfaceDestroyed() }
                    clear()
                }
        }
    }

    override fun release() {
        // Does nothing while canvasContext is null.
        renderLoop.canvasContext?.release()
    }
}
