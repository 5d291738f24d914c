package com.syvonix.lib.applet.canvas.render.loop

/** A render loop: a thread of its own that runs work while it runs. */
interface RenderLoopHost {

    val isRunning: Boolean

    fun start()

    fun stop()

    /** Runs [runnable] on the loop's thread: at once when called there, else queued. */
    fun runOnRenderThread(runnable: Runnable)
}
