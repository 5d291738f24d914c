/*
 * Computes a centred viewport that scales the source frame to cover the whole render target while
 * keeping its aspect ratio, so the overflow falls outside the target. Either size setter
 * recomputes the viewport at once, and drawFrame applies it before the base renderer draws.
 */
package com.syvonix.lib.applet.render.gl

import android.graphics.Rect
import android.opengl.GLES20

import com.syvonix.lib.applet.render.egl.FrameRenderer
import com.syvonix.lib.applet.render.egl.TextureSpec
import com.syvonix.lib.applet.render.gl.model.FrameSize

import kotlin.math.max

/**
 * 等比渲染器，渲染目标无法完整容纳原数据
 */
class AspectRatioRenderer(name: String, textureSpec: TextureSpec) : FrameRenderer(textureSpec) {
    /**
     * Mutated in place by the setters, so the object returned by getInputSize reflects later
     * changes.
     */
    private val inputSize = FrameSize(0, 0)
    private val outputSize = FrameSize(0, 0)
    private val viewport = Rect()

    private fun updateViewport() {
        // Until both sizes are set, the previous viewport is kept, which also avoids dividing by a
        // zero input size.
        if (inputSize.isEmpty || outputSize.isEmpty) {
            return
        }
        // Taking the larger ratio makes the scaled frame cover the target. For example, 1920x1080
        // into 1080x1080 gives max(0.5625, 1) = 1, so the frame stays 1920x1080.
        val scale = max(
            outputSize.width.toFloat() / inputSize.width,
            outputSize.height.toFloat() / inputSize.height
        )
        val scaledWidth = (inputSize.width * scale).toInt()
        val scaledHeight = (inputSize.height * scale).toInt()
        // The offsets go negative when the scaled frame is larger. Here (1080 - 1920) / 2 = -420
        // gives the viewport (-420, 0, 1500, 1080), cropping both sides equally.
        val offsetX = (outputSize.width - scaledWidth) / 2
        val offsetY = (outputSize.height - scaledHeight) / 2
        viewport.set(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY)
    }

    /**
     * 原数据尺寸
     */
    fun setInputSize(width: Int, height: Int) {
        inputSize.width = width
        inputSize.height = height
        updateViewport()
    }

    /**
     * 原数据尺寸
     */
    fun getInputSize() = inputSize

    /**
     * 渲染目标尺寸
     */
    fun setOutputSize(width: Int, height: Int) {
        outputSize.width = width
        outputSize.height = height
        updateViewport()
    }

    /**
     * 渲染目标尺寸
     */
    fun getOutputSize() = outputSize

    override fun drawFrame(textureId: Int, transformMatrix: FloatArray) {
        // An empty viewport means the sizes were never both usable, so the viewport already set in
        // the GL context is left as it is.
        if (!viewport.isEmpty) {
            GLES20.glViewport(
                viewport.left,
                viewport.top,
                viewport.width(),
                viewport.height()
            )
        }
        super.drawFrame(textureId, transformMatrix)
    }
}
