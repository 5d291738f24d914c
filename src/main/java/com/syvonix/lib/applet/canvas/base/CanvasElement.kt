package com.syvonix.lib.applet.canvas.base

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.utils.LogicSize
import com.syvonix.lib.applet.utils.Size

interface CanvasElement {

    fun getCanvasId(): String

    fun getCanvasContext(): CanvasContext

    fun isActive(): Boolean

    fun scale(xScale: Float, yScale: Float)

    fun getLogicSize(): LogicSize

    /**
     * CanvasView的物理尺寸, 对应于`Android的物理像素`
     */
    fun getPhysicalSize(): Size

    fun getAndroidCanvas(): Canvas?

    fun getAndroidContext(): Context

    /**
     * Android的X轴像素密度, 即 getPhysicalSize().width / getLogicSize().width
     */
    fun getDensityX(): Float {
        // Example: a physical width of 1080 over a logical width of 360 gives 3.0. A logical width
        // of 0 yields Infinity or NaN.
        return getPhysicalSize().width.toFloat() / getLogicSize().width
    }

    /**
     * Android的Y轴像素密度, 即 getPhysicalSize().height / getLogicSize().height
     */
    fun getDensityY(): Float {
        // Same rule as the X axis; a logical height of 0 yields Infinity or NaN.
        return getPhysicalSize().height.toFloat() / getLogicSize().height
    }

    fun getScreenType(): Int

    fun release()

    companion object

}
