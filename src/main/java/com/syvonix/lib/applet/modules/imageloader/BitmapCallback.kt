package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/** The outcome of ImageLoader.load; it may arrive on any thread. */
interface BitmapCallback {
    fun onLoadSuccess(bitmap: Bitmap)
    fun onLoadFailure()
}
