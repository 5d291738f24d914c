/*
 * Crops a region of the canvas bitmap, scales it to the requested size and writes it as PNG or
 * JPEG to a timestamped file in the temp directory, then returns that file. The AsyncContext
 * argument is not used; the whole job runs inside invoke.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.AsyncContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class TempImageWriter(private val canvasBmp: Bitmap, private val xInPx: Int, private val yInPx: Int, private val widthInPx: Int, private val heightInPx: Int, private val destWidthInPx: Int, private val destHeightInPx: Int, private val tempDir: File, private val fileType: String, private val isPng: IsPngCheck, private val qualityInt: Int) : Function1<AsyncContext, File> {
    override operator fun invoke(asyncContext: AsyncContext): File {
        // The region is clamped to the bitmap's right and bottom edges. For example, with a bitmap
        // 100px wide, x=80 and width=50, only 20px are taken.
        val realWidthInPx = min(widthInPx, canvasBmp.width - xInPx)
        val realHeightInPx = min(heightInPx, canvasBmp.height - yInPx)
        val clipBmp = Bitmap.createBitmap(canvasBmp, xInPx, yInPx, realWidthInPx, realHeightInPx, null, true)
        // The clipped region is resized to exactly the destination size, so its aspect ratio is
        // not kept.
        val destBmp = Bitmap.createScaledBitmap(clipBmp, destWidthInPx, destHeightInPx, true)
        
        FileUtils2.ensureDirectory(tempDir)
        // The name comes from the current time in milliseconds, so two writes of the same type
        // within one millisecond produce the same file name.
        val imageFile = File(tempDir, "tmp_${System.currentTimeMillis()}.${fileType}")
        val format = if (isPng()) {
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }
        FileOutputStream(imageFile).use {
            // PNG compression ignores the quality value; it only affects JPEG output.
            destBmp.compress(format, qualityInt, it)
            it.flush()
        }
        // All three bitmaps are recycled here, including the source canvas bitmap, so callers must
        // not use canvasBmp after this call.
        canvasBmp.recycle()
        clipBmp.recycle()
        destBmp.recycle()
        return imageFile
    }
}
