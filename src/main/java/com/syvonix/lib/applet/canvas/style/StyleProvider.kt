package com.syvonix.lib.applet.canvas.style

import android.content.Context
import com.syvonix.lib.applet.modules.ext.dpToPixels

/** A canvas element's style: its width and height as CSS lengths ("300px", or a bare number) in logical pixels. */
interface StyleProvider {

    val width: String

    val height: String

    /** The width in the screen's pixels. */
    fun widthPx(context: Context) = lengthPx(width, context)

    /** The height in the screen's pixels. */
    fun heightPx(context: Context) = lengthPx(height, context)
}

/** A CSS length in logical pixels as the screen's pixels; one that isn't a number is 0. */
private fun lengthPx(length: String, context: Context) =
    (length.trim().removeSuffix("px").toFloatOrNull() ?: 0f).dpToPixels(context)
