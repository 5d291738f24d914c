package com.syvonix.lib.applet.canvas.base

import android.graphics.Bitmap

/** A canvas drawn into a bitmap of its own. */
interface CanvasHost : CanvasElement {

    val bitmap: Bitmap

    fun setLogicSize(width: Float, height: Float)

    fun isReady(): Boolean

    override fun isActive() = isReady()

    override fun scale(xScale: Float, yScale: Float) = setLogicSize(xScale, yScale)
}
