package com.syvonix.lib.applet.canvas.render

import com.syvonix.lib.applet.canvas2.CanvasContext
import java.util.concurrent.CopyOnWriteArrayList

/** What a canvas's render loop runs: its render tasks, and the context whose frame it lets go of when the surface goes. */
class RenderTaskRegistry {

    val tasks = CopyOnWriteArrayList<RenderTask>()

    var canvasContext: CanvasContext? = null

    /** Work on the render loop's thread as the thread and the canvas's surface come and go. */
    interface RenderTask {

        fun onThreadCreated()

        fun onSurfaceCreated()

        fun onSurfaceDestroyed()

        fun onThreadDestroyed()
    }
}
