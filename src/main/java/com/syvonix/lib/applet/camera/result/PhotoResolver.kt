/*
 * Turns a camera result intent into a Photo record. A non-empty video path extra wins over the
 * image path extra. The file is first probed as media by MediaMetadataRetriever, and if that
 * throws it is read with a bounds-only bitmap decode; the probe sets the video flag, mime type,
 * width and height. The file is then renamed to a timestamped IMG_ or VIDEO_ name in the same
 * folder if that name is free. The Photo is built from whichever file remains.
 */
package com.syvonix.lib.applet.camera.result

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity.Photo
import com.syvonix.lib.applet.media.photos.camera.result.util.MediaUtils
import com.syvonix.lib.applet.modules.ext.NumberUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PhotoResolver {

    @JvmStatic
    fun fromIntent(data: Intent?): Photo? {
        val videoPath = data?.getStringExtra("extraResultCaptureVideoPath")
        val imagePath = data?.getStringExtra("extraResultCaptureImagePath")
        // For example, a video extra of "" with an image path set falls back to the image path.
        val capturePath = videoPath?.takeIf { it.isNotEmpty() } ?: imagePath
        var origin = if (capturePath != null) {
            File(capturePath)
        } else {
            null
        }

        // Null results when the intent is null or neither extra is present.
        if (origin == null) {
            return null
        }

        var isVideo = false

        var pathName = ""

        var width = 0
        var height = 0

        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(origin.absolutePath)
            // isVideo becomes true only when setDataSource does not throw.
            isVideo = true
            pathName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: ""
            // A non-numeric value makes toInt throw NumberFormatException, which lands in the
            // catch and treats the file as an image.
            width = NumberUtils.orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt())
            height = NumberUtils.orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
            val options = BitmapFactory.Options()
            // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
            // pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(origin.absolutePath, options)

            isVideo = false
            pathName = options.outMimeType
            width = options.outWidth
            height = options.outHeight
        } finally {
            // Runs on both paths, so the retriever is freed whether or not probing succeeded.
            retriever.release()
        }

        val fmt = SimpleDateFormat("yyyyMMdd_HH:mm:ss", Locale.getDefault())

        val originName = origin.name
        val indexOfDot = originName.lastIndexOf(".")
        // substring from the last dot keeps the dot, so "cap.jpg" gives ".jpg" and a name like
        // "IMG_<timestamp>.jpg".
        val ext = originName.substring(indexOfDot)
        val pattern = if (isVideo) "VIDEO_%s$ext" else "IMG_%s$ext"
        val name = String.format(pattern, fmt.format(Date()))
        val target = File(origin.parentFile, name)
        // The file is renamed only if the target does not exist and renameTo succeeds; otherwise
        // it keeps its original name.
        if (!target.exists()) {
            if (origin.renameTo(target)) {
                origin = target
            }
        }

        return Photo(
            origin.name,
            origin.absolutePath,
            origin.lastModified() / 1000,
            width,
            height,
            origin.length(),
            MediaUtils.getDuration(origin.absolutePath),
            pathName
        )
    }
}
