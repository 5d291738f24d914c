package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap

/** An image a canvas draws from. */
interface BitmapHolder {
    val bitmap: Bitmap?
    val width: Int get() = bitmap?.width ?: 0
    val height: Int get() = bitmap?.height ?: 0
}
