/*
 * Runs an EGL window surface and an OpenGL ES 2 context on a dedicated HandlerThread, and callers
 * queue GL work onto that thread through runOnGlThread. start2 starts the thread and queues
 * initEgl first, so blocks queued afterwards find the context current. stop quits the looper,
 * after which the same thread runs onGlThreadStop and then releaseEgl. The running flag gates both
 * the queuing and the execution of blocks.
 */
package com.syvonix.lib.applet.render.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface

open class EglRenderThread(
    private val surface: Surface,
    private val sharedContext: EGLContext? = null
) {
    /**
     * Created lazily. glHandler reads this thread's looper, so it must only be touched after
     * start2 has started the thread.
     */
    private val glThread by lazy {
        object : HandlerThread("GL-${hashCode()}") {
            override fun run() {
                // super.run() returns only once the looper quits, so the cleanup below runs on the
                // GL thread while the context is still current.
                super.run()
                // Looper 退出后，在GL线程上释放资源
                onGlThreadStop()
                releaseEgl()
            }
        }
    }
    private val glHandler by lazy { Handler(glThread.looper) }
    private val display by lazy { EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY) }
    private var eglSurface: EGLSurface? = null
    private var eglContext: EGLContext? = null
    @Volatile
    private var running = false
    private val swapBuffersTask = Runnable {
        dirty = false
        EGL14.eglSwapBuffers(display, eglSurface)
    }
    @Volatile
    private var dirty = false

    open fun start2() {
        glThread.start()
        glHandler.post {
            initEgl()
        }
        // Set after the post, so blocks queued from now on sit behind initEgl in the queue.
        running = true
    }

    open fun onGlThreadStop() {

    }

    open fun stop() {
        // quit drops any messages still queued, so pending runOnGlThread blocks are discarded
        // rather than run.
        glThread.quit()
        running = false
    }

    fun isRunning() = running

    fun swapBuffers() {
        // Swapping acts on the calling thread's current context, so calls from any other thread
        // are rejected.
        if (Looper.myLooper() != glThread.looper) {
            throw IllegalStateException("Must call in Thread ${glThread.name}")
        }
        if (!running) {
            return
        }
        EGL14.eglSwapBuffers(display, eglSurface)
    }

    fun getEglContext() = eglContext

    fun runOnGlThread(block: EglRenderThread.() -> Unit) {
        if (!running) {
            return
        }
        glHandler.post {
            // Checked again when the block runs, because stop may have been called after the block
            // was queued.
            if (!isRunning()) {
                return@post
            }
            block()
        }
    }

    private fun initEgl() {
        val version = IntArray(2)
        // The major and minor versions are written into slots 0 and 1 of the same array.
        EGL14.eglInitialize(display, version, 0, version, 1)

        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE, 0,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfig = IntArray(1)
        // Only one matching RGBA8888, ES2-renderable config is requested, and the first slot is
        // used.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.size, numConfig, 0)
        val eglConfig = configs[0]
        eglSurface = EGL14.eglCreateWindowSurface(display, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
        // Passing sharedContext lets this context use textures created in that context. Without
        // it, a standalone context is made.
        eglContext =
            EGL14.eglCreateContext(display, eglConfig, sharedContext ?: EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
    }

    private fun releaseEgl() {
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, eglContext)
        EGL14.eglTerminate(display)
    }
}
