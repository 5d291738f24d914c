/*
 * Shrinks a picture in two stages: a cheap power-of-two sampled decode, then an exact scale by the
 * tighter of the two bound ratios, before encoding into the cache. Builder starts from 612 x 816
 * JPEG at quality 80.
 */
package app.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * Scales a picture down to fit within maxWidth x maxHeight, keeping its aspect ratio, and writes it
 * re-encoded into the app cache. A picture that cannot be decoded is returned as it is.
 */
class ImageCompressor private constructor(
    private val context: Context,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val format: Bitmap.CompressFormat,
    private val quality: Int
) {

    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // When the file is missing or is not an image, the bounds stay at or below zero, and the
        // original file comes back.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file
        // Decodes at the largest power-of-two reduction that still covers the target size.
        var sample = 1
        // For a 4000x3000 photo within 612x816, 2000>=612 and 1500>=816 give sample 2, but 750<816
        // stops there.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return file
        // Continuing that example, the 2000x1500 decode gives min(1, 0.306, 0.544) = 0.306, so the
        // output is 612x459.
        val scale = minOf(1f, maxWidth / decoded.width, maxHeight / decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1), true
            )
        } else decoded
        // A second source with the same base name overwrites the earlier output.
        val out = File(context.cacheDir, "compressed_" + file.nameWithoutExtension + "." + extension())
        FileOutputStream(out).use { bitmap.compress(format, quality, it) }
        return out
    }

    private fun extension() = when (format) {
        Bitmap.CompressFormat.PNG -> "png"
        Bitmap.CompressFormat.JPEG -> "jpg"
        else -> "webp"
    }

    class Builder(private val context: Context) {
        private var maxWidth = 612f
        private var maxHeight = 816f
        private var format = Bitmap.CompressFormat.JPEG
        private var quality = 80

        fun setMaxWidth(maxWidth: Float) = apply { this.maxWidth = maxWidth }
        fun setMaxHeight(maxHeight: Float) = apply { this.maxHeight = maxHeight }
        fun setCompressFormat(format: Bitmap.CompressFormat) = apply { this.format = format }

        fun build() = ImageCompressor(context, maxWidth, maxHeight, format, quality)
    }
}
