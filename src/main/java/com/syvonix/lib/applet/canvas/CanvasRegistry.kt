/*
 * Maps canvas ids to canvas elements for one Activity, so later calls can find a canvas by id.
 * getInstance asks an Activity-scoped holder for that activity's registry, building one with the
 * factory lambda when needed, and every other method works on the same id-keyed map.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas2D
import com.syvonix.lib.applet.utils.ActivityScopedHolder
import com.syvonix.lib.applet.utils.Size

class CanvasRegistry private constructor(private val activity: Activity) {

    val enabled = true

    /**
     * canvasId -> canvas
     */
    private val canvas2dMap by lazy {
        HashMap<String, CanvasElement>()
    }

    companion object {
        // 每个 Activity 对应一个实例
        private val scope by lazy { ActivityScopedHolder<CanvasRegistry>() }

        fun getInstance(activity: Activity) = scope.get(activity) { CanvasRegistry(it) }
    }

    fun getCanvas(canvasId: String): CanvasElement? {
        return canvas2dMap[canvasId]
    }

    /**
     * Removal goes by id alone, so it drops whatever canvas is stored under that id, even if that
     * is a different object.
     */
    fun removeCanvas(canvas: CanvasElement) {
        canvas2dMap.remove(canvas.canvasId)
    }

    fun createCanvasView(canvasId: String, width: Int, height: Int): OffscreenCanvas2D {
        return OffscreenCanvas2D(activity, canvasId, Size(width, height))
            .also {
            addCanvas(it)
        }
    }

    fun addCanvas(canvas: CanvasElement) {
        canvas2dMap[canvas.canvasId] = canvas
    }
}
