package com.syvonix.lib.applet.canvas.render.loop

import android.view.SurfaceHolder

/**
 * A surface's callback with a render loop of its own: the loop starts with the first surface, and
 * [release] lets go of the frame before a surface goes.
 */
abstract class SurfaceCallbackBase : RenderLoop(), SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!isRunning) start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        release()
    }

    abstract fun release()
}
