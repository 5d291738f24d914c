/*
 * Mirrors frames from an ExternalTextureRenderer onto a second Surface. It uses its own
 * HandlerThread and an EGL context shared with the texture renderer's context, so the same texture
 * id can be drawn. startSharedThread builds EGL on that thread and then registers as a frame
 * listener, and each frame callback copies the matrix and queues a draw. release unregisters,
 * queues the renderer's release and quits the thread, whose run override frees the remaining EGL
 * objects.
 */
package com.syvonix.lib.applet.render.gl

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.syvonix.lib.applet.render.egl.EglCore
import com.syvonix.lib.applet.render.egl.TextureSpec
import com.syvonix.lib.applet.render.egl.WindowSurface
import com.syvonix.lib.applet.utils.Size

/**
 * 渲染外部surface
 */
class SharedSurfaceRenderer(private val surface: Surface) : ExternalTextureRenderer.FrameListener {

    private var eglCore: EglCore? = null
    private var windowSurface: WindowSurface? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var renderer: AspectRatioRenderer? = null
    private var textureRenderer: ExternalTextureRenderer? = null

    /**
     * True only from the end of setup until release, and posted draws check it so they stop once
     * release begins.
     */
    fun isReady() = textureRenderer != null

    fun startSharedThread(
        renderer: ExternalTextureRenderer,
        size: Size? = null
    ): Handler {
        val t = object : HandlerThread("SharedSurfaceThread") {

            override fun run() {
                // Runs on this thread after its looper exits, releasing the renderer before the
                // window surface and EGL core it draws with.
                super.run()
                this@SharedSurfaceRenderer.renderer?.release(true)
                this@SharedSurfaceRenderer.renderer = null
                windowSurface?.release()
                windowSurface = null
                eglCore?.release()
                eglCore = null
            }
        }
        this.thread = t
        t.start()
        val h = Handler(t.looper)
        handler = h
        // Posted from the renderer's GL thread, behind its initEgl, so the context to share exists.
        renderer.runOnGlThread { handler?.post {
            // If the surface is already invalid, setup is skipped and isReady stays false. If the
            // texture renderer was not running, nothing was posted at all.
            if (!surface.isValid) {
                return@post
            }
            eglCore = EglCore(renderer.getEglContext(), 1)
            windowSurface = WindowSurface(eglCore!!, surface, false)
            windowSurface?.onSurfaceCreated()
            this@SharedSurfaceRenderer.renderer = AspectRatioRenderer(
                "share",
                TextureSpec(TextureSpec.TextureType.TEXTURE_EXT)
            ).also {
                // The input size comes from the texture renderer, and the output uses the given
                // size or else the texture renderer's output size.
                val inputSize = renderer.getInputSize()
                it.setInputSize(inputSize.width, inputSize.height)
                val targetSize = size ?: renderer.getOutputSize()
                it.setOutputSize(targetSize.width, targetSize.height)
            }
            // Registered last, so callbacks arrive only once EGL and the renderer exist. Setting
            // textureRenderer next makes isReady true.
            renderer.addFrameListener(this@SharedSurfaceRenderer)
            textureRenderer = renderer
        } }
        return h
    }

    fun release() {
        textureRenderer?.removeFrameListener(this)
        textureRenderer = null
        handler?.post {
            renderer?.release(true)
            renderer = null
        }
        // quitSafely lets already queued work, including the release posted above, run before the
        // looper exits.
        thread?.quitSafely()
        thread = null
        handler = null
    }

    override fun onFrameAvailable2(textureId: Int, transformMatrix: FloatArray, timestamp: Long) {
        if (!isReady()) {
            return
        }
        // Copied because the GL thread rewrites the source array on its next frame, possibly
        // before this posted draw runs.
        val matrix = transformMatrix.copyOf()
        handler?.post {
            if (!isReady()) {
                return@post
            }
            // The source frame's timestamp becomes the presentation time of the frame swapped onto
            // this surface.
            windowSurface?.setPresentationTime(timestamp)
            renderer?.drawFrame(textureId, matrix)
            windowSurface?.swapBuffers()
        }
    }

}
