/*
 * Builds one EGL display at construction, with an 8-bit-per-channel RGBA config and a GLES 2
 * context, and throws if any step fails. Window surfaces are then created from that same display
 * and config, made current, swapped and time-stamped through it. releaseSurface needs the display,
 * so surfaces are released before release terminates it. Calls run on the thread that made the
 * context current.
 */
package com.syvonix.lib.applet.render.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL display and GLES 2 context (sharing [sharedContext]'s textures when given); with
 * FLAG_RECORDABLE its surfaces can feed a video encoder.
 */
class EglCore(sharedContext: EGLContext?, flags: Int) {

    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private var context: EGLContext

    init {
        check(display != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        val version = IntArray(2)
        // The major version lands in version[0] and the minor version in version[1].
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "EGL not initialized" }
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        // `and` binds tighter than `!=`, so this tests the bit: flags = 1 adds the recordable
        // attribute, and flags = 0 does not.
        if (flags and FLAG_RECORDABLE != 0) attributes += listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1)
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one matching config. No match leaves configs[0] null, and the next line
        // throws.
        EGL14.eglChooseConfig(display, attributes.toIntArray(), 0, configs, 0, 1, count, 0)
        config = checkNotNull(configs[0]) { "no EGL config" }
        context = EGL14.eglCreateContext(display, config, sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT) { "no EGL context" }
    }

    fun createWindowSurface(surface: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)

    fun makeCurrent(eglSurface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "eglMakeCurrent failed" }
    }

    fun swapBuffers(eglSurface: EGLSurface) = EGL14.eglSwapBuffers(display, eglSurface)

    /**
     * Attaches a nanosecond timestamp to the next swap of this surface, which an encoder reads as
     * that frame's time.
     */
    fun setPresentationTime(eglSurface: EGLSurface, nsecs: Long) =
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs)

    fun releaseSurface(eglSurface: EGLSurface) {
        EGL14.eglDestroySurface(display, eglSurface)
    }

    /**
     * Unbinds the context before destroying it. Afterwards context is EGL_NO_CONTEXT and the
     * display is terminated, so a later makeCurrent fails its check and throws.
     */
    fun release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        context = EGL14.EGL_NO_CONTEXT
    }

    companion object {
        const val FLAG_RECORDABLE = 1
    }
}
