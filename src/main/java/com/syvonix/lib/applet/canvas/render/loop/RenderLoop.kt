/*
 * Runs work on one HandlerThread named "Rendering". start launches it, onThreadReady fires on that
 * thread once its looper exists, and post queues runnables through a Handler built on first use.
 */
package com.syvonix.lib.applet.canvas.render.loop

import android.os.Handler
import android.os.HandlerThread

open class RenderLoop : RenderLoopHost {

    final override var isRunning = false
        private set

    private val thread: HandlerThread = object : HandlerThread("Rendering") {
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            onThreadReady()
        }
    }

    /**
     * The first post or removeTask builds this, so start must come first; getLooper waits for a
     * started thread's looper.
     */
    private val handler by lazy { Handler(thread.looper) }

    companion object {}

    open fun onThreadReady() {

    }

    override fun start() {
        thread.start()
        isRunning = true
    }

    /**
     * quit drops queued runnables, and onRenderStop then runs on the caller's thread.
     */
    override fun stop() {
        thread.quit()
        isRunning = false
        onRenderStop()
    }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun removeTask(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    override fun runOnRenderThread(runnable: Runnable) {
        // When already on the render thread, the runnable runs inline, ahead of anything still
        // queued.
        if (isRenderThread()) {
            runnable.run()
        } else {
            post(runnable)
        }
    }

    fun isRenderThread() = Thread.currentThread() == thread

    open fun onRenderStop() {

    }
}
