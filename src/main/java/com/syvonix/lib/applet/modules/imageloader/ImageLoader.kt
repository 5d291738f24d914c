/*
 * Turns a URL into a Bitmap for a BitmapCallback. get hands out a loader tied to the application
 * context, and load starts a Glide bitmap request whose target passes success or failure on to the
 * callback.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads images for the applet screens as bitmaps, through Glide and its caches.
 */
class ImageLoader private constructor(private val context: Context) {

    companion object {
        /**
         * Each call builds a new loader. Because it holds the application context, its Glide
         * requests follow the application's lifecycle, not an activity's.
         */
        fun get(context: Context): ImageLoader = ImageLoader(context.applicationContext)
    }

    fun load(url: String?, callback: BitmapCallback) {
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.onLoadSuccess(resource)
            }

            // A failed request only calls onLoadFailure; the error drawable Glide passes is not
            // forwarded.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback.onLoadFailure()
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
