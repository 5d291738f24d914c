package com.syvonix.lib.applet.render.gl.model

import com.syvonix.lib.applet.utils.Size

/** A frame's size in pixels, changed in place by the renderers. */
data class FrameSize(var width: Int, var height: Int) {

    val isEmpty: Boolean get() = width <= 0 || height <= 0

    fun toSize() = Size(width, height)
}
