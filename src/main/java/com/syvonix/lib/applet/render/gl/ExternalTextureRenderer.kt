/*
 * Owns an external texture and a SurfaceTexture that producers render into, and draws each new
 * frame onto the window surface on the GL thread with a cropping AspectRatioRenderer. After
 * drawing and swapping, it hands the same texture id, matrix and timestamp to registered listeners
 * on the GL thread. onGlThreadStop frees the texture, SurfaceTexture and renderer before the
 * context is released.
 */
package com.syvonix.lib.applet.render.gl

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface

import com.syvonix.lib.applet.render.egl.TextureSpec
import com.syvonix.lib.applet.utils.Size

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 带有egl上下文对外渲染的纹理渲染器
 */
class ExternalTextureRenderer(surface: Surface) : EglRenderThread(surface) {
    interface FrameListener {
        /**
         * 渲染回调，运行在GL线程
         */
        fun onFrameAvailable2(textureId: Int, transformMatrix: FloatArray, timestamp: Long)
    }

    private var textureId: Int = -1
    private var surfaceTexture: SurfaceTexture? = null
    private var renderer: AspectRatioRenderer? = null
    private val transformMatrix = FloatArray(16)
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the GL thread
     * iterates.
     */
    private val frameListeners = CopyOnWriteArrayList<FrameListener>()

    override fun start2() {
        super.start2()
        // Queued behind initEgl, so createTexture runs with the context current.
        runOnGlThread {
            renderer = AspectRatioRenderer(
                "preview",
                TextureSpec(TextureSpec.TextureType.TEXTURE_EXT)
            )
            textureId = renderer!!.createTexture()
            surfaceTexture = SurfaceTexture(textureId)
            surfaceTexture?.setOnFrameAvailableListener {
                if (!isRunning()) {
                    return@setOnFrameAvailableListener
                }
                // The draw is queued onto the GL thread because updateTexImage needs the texture's
                // context to be current.
                runOnGlThread {
                    runDrawFrame()
                }
            }
        }
    }

    private fun runDrawFrame() {
        if (!isRunning()) {
            return
        }
        // updateTexImage latches the newest frame into the texture. The matrix is read afterwards
        // because it belongs to that frame.
        surfaceTexture?.updateTexImage()
        surfaceTexture?.getTransformMatrix(transformMatrix)
        renderer?.drawFrame(textureId, transformMatrix)
        swapBuffers()
        if (frameListeners.isNotEmpty()) {
            // Listeners receive the shared transformMatrix array, which is overwritten on the next
            // frame, so they must copy it to keep it.
            frameListeners.forEach { listener ->
                val ts = surfaceTexture!!.timestamp
                listener.onFrameAvailable2(textureId, transformMatrix, ts)
            }
        }
    }

    override fun stop() {
        // Detaching first stops new frames from queuing draws while the thread shuts down.
        surfaceTexture?.setOnFrameAvailableListener(null)
        frameListeners.clear()
        super.stop()
    }

    override fun onGlThreadStop() {
        val textures = intArrayOf(textureId)
        GLES20.glDeleteTextures(1, textures, 0)
        surfaceTexture?.release()
        surfaceTexture = null
        renderer?.release(true)
        renderer = null
    }

    /**
     * Does nothing until the GL thread has created the renderer after start2.
     */
    fun setOutputSize(width: Int, height: Int) {
        renderer?.setOutputSize(width, height)
    }

    fun setInputSize(width: Int, height: Int) {
        renderer?.setInputSize(width, height)
    }

    fun addFrameListener(listener: FrameListener) {
        if (frameListeners.contains(listener)) {
            return
        }
        frameListeners.add(listener)
    }

    fun removeFrameListener(listener: FrameListener) {
        frameListeners.remove(listener)
    }

    /**
     * Reports 0x0 until the renderer exists.
     */
    fun getInputSize() = renderer?.getInputSize()?.toSize() ?: Size(0, 0)

    fun getOutputSize() = renderer?.getOutputSize()?.toSize() ?: Size(0, 0)

    fun getSurfaceTexture() = surfaceTexture
}
