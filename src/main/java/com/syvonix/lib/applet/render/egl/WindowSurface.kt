package com.syvonix.lib.applet.render.egl

import android.opengl.EGLSurface
import android.view.Surface

/** A window [surface] drawn through [eglCore]'s context; with [releaseSurface] the surface is released with it. */
class WindowSurface(private val eglCore: EglCore, private var surface: Surface?, private val releaseSurface: Boolean) {

    private var eglSurface: EGLSurface? = null

    /** Makes the EGL surface over the window and makes it current on this thread. */
    fun onSurfaceCreated() {
        val created = eglCore.createWindowSurface(checkNotNull(surface) { "window surface released" })
        eglSurface = created
        eglCore.makeCurrent(created)
    }

    fun setPresentationTime(nsecs: Long) {
        eglSurface?.let { eglCore.setPresentationTime(it, nsecs) }
    }

    fun swapBuffers(): Boolean = eglSurface?.let { eglCore.swapBuffers(it) } ?: false

    fun release() {
        eglSurface?.let { eglCore.releaseSurface(it) }
        eglSurface = null
        if (releaseSurface) surface?.release()
        surface = null
    }
}
