/*
 * Wraps a bitmap with a random string id and lazily copies its pixels, once, into a direct buffer
 * rewound to position zero.
 */
package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap

import java.nio.ByteBuffer
import java.util.UUID

class BitmapBuffer(override val bitmap: Bitmap) : BitmapHolder {

    private val id: String = UUID.randomUUID().toString()

    val data: ByteBuffer by lazy {
        val buffer = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        buffer
    }
}
