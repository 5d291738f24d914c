/*
 * Describes a drawable canvas through two sizes, a logical one used by callers and a physical one
 * in Android pixels, along with the Android canvas and context it draws on. The default density
 * getters derive the per-axis ratio between the two sizes.
 */
package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.utils.LogicSize
import com.syvonix.lib.applet.utils.Size

interface CanvasElement {

    val canvasId: String

    val canvasContext: CanvasContext

    fun isActive(): Boolean

    fun scale(xScale: Float, yScale: Float)

    val logicSize: LogicSize

    /**
     * CanvasView的物理尺寸, 对应于`Android的物理像素`
     */
    val physicalSize: Size

    val androidCanvas: Canvas

    val androidContext: Context

    /**
     * Android的X轴像素密度, 即 getPhysicalSize().width / getLogicSize().width
     */
    val densityX: Float get() {
        // For example, a physical width of 1080 and a logical width of 360 give 3.0.
        return physicalSize.width.toFloat() / logicSize.width
    }

    /**
     * Android的Y轴像素密度, 即 getPhysicalSize().height / getLogicSize().height
     */
    val densityY: Float get() {
        return physicalSize.height.toFloat() / logicSize.height
    }

    val screenType: Int

    fun release()

    companion object

}
