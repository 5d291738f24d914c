/*
 * Bitmap helpers that decode a file only when it exists, take a snapshot of the inner view of the
 * WebView wrapper, and shrink a bitmap by repeated scaling until its byte count fits a limit.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.webview.WebView
import java.io.File

fun decodeFile(file: File?, opts: BitmapFactory.Options?): Bitmap? {
    // A null or missing file gives null without calling the decoder.
    return if (file?.exists() == true) {
        BitmapFactory.decodeFile(file.absolutePath, opts)
    } else {
        null
    }
}

fun captureWebView(webView: WebView, isLongImage: Boolean): Bitmap? {
    val view = webView.webView
    // Only the platform WebView and the SDK WebView are handled; any other inner view gives null.
    return when (view) {
        is android.webkit.WebView -> {
            if (isLongImage) {
                val width = view.measuredWidth
                // A long image covers the whole page, so the content height is multiplied by the
                // scale. For example, 2000 × 1.5 gives a bitmap 3000 pixels high at the view's
                // measured width.
                val height = (view.contentHeight * view.scale).toInt()
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                bitmap
            } else {
                // Only the visible area is captured, through the drawing cache, which is copied
                // before caching is switched off again.
                view.isDrawingCacheEnabled = true
                val bitmap = Bitmap.createBitmap(view.drawingCache)
                view.isDrawingCacheEnabled = false
                bitmap
            }
        }
        is com.tencent.smtt.sdk.WebView -> {
            if (isLongImage) {
                val width = view.measuredWidth
                val height = (view.contentHeight * view.scale).toInt()
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                view.capturePicture().draw(canvas)
                bitmap
            } else {
                val ext = view.x5WebViewExtension
                // Without the extension the SDK view is captured like a platform view; with it,
                // the extension draws the visible part into a bitmap of the view's measured size.
                if (ext == null) {
                    view.isDrawingCacheEnabled = true
                    val bitmap = Bitmap.createBitmap(view.drawingCache)
                    view.isDrawingCacheEnabled = false
                    bitmap
                } else {
                    val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.RGB_565)
                    val canvas = Canvas(bitmap)
                    ext.snapshotVisible(canvas, false, false, false, false)
                    bitmap
                }
            }
        }
        else -> {
            null
        }
    }
}

fun compressToSize(bitmap: Bitmap, maxSize: Int, nextByScale: Float): Bitmap? {
    var result = bitmap
    // A factor outside the open range 0 to 1 would not shrink the bitmap, so it falls back to
    // 0.75.
    val nextScale = if (nextByScale >= 1 || nextByScale <= 0) {
        0.75f
    } else {
        nextByScale
    }
    var size = result.byteCount
    if (size <= maxSize) {
        return result
    }
    val matrix = Matrix().apply {
        setScale(nextScale, nextScale)
    }
    // Each pass scales the previous result, so the byte count drops to about factor² of it. At
    // 0.75, 4,000,000 bytes become about 2,250,000, then 1,265,625, then 711,914, and the loop
    // stops under a 1,000,000 limit.
    while (size > maxSize) {
        result = Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, true)
        size = result.byteCount
    }
    return result
}
