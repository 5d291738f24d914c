/*
 * Defines the contract a camera implementation exposes, generic over its device ID type, along
 * with the status object and callback types passed between a camera and its hosts. Callers
 * register decode and preview callbacks, drive the lifecycle through start, pause, resume and
 * stop, and query the state flags. Capture results arrive through Callback's success or error
 * methods. CameraStatus holds the requested resolution, mode, flash and frame size, and turns them
 * into concrete preview sizes and zoom or focus values.
 */
package com.syvonix.lib.applet.camera.scan

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.camera.config.CameraConfig
import com.syvonix.lib.applet.utils.Size
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File
import kotlin.math.max
import kotlin.math.min

interface Camera<ID> {

    fun addDecodeCallback(callback: DecodeCallback)

    fun addPreviewCallback(callback: PreviewCallback)

    fun captureBitmap(callback: Callback<Bitmap>)

    fun captureFile(callback: Callback<File>?)

    fun getCameraId(): ID?

    fun getCameraRange(): CameraConfig.CameraRange<ID>

    fun getStatus(): CameraStatus

    fun isCapturing(): Boolean

    fun isPaused(): Boolean

    fun isReady(): Boolean

    fun isScanning(): Boolean

    fun isStarted(): Boolean

    fun pause()

    fun removePreviewCallback(callback: PreviewCallback)

    fun resume()

    fun saveWithInfo(file: File, extraInfo: JSONObject)

    fun setFlashMode(flashMode: String)

    fun setFrameSize(frameSize: String)

    fun start()

    fun stop()

    fun toZoom(level: Float): Float

    /**
     * Only the four constructor properties take part in equals, hashCode, toString and copy, so
     * the zoom and focus levels declared in the body are ignored by comparisons and reset by copy.
     */
    data class CameraStatus(
            val resolution: String = "medium",
            val mode: String = "normal",
            var flashMode: String = "auto",
            var frameSize: String = "medium"
    ) {

        private var zoomLevel = 1
        private var focusLevel = 1

        /**
         * The height comes from the resolution tables for "medium" and "low", and from the screen
         * height otherwise; it is always capped at the screen height and at 1920. The width keeps
         * optimalSize's aspect ratio. Example: "high" on a 2400-pixel-tall screen gives a height
         * of 1920; a 1920x1080 optimal size then gives a width of 3413.3, truncated to 3413 and
         * bumped to 3414.
         */
        fun adjustPreviewSize(context: Context, optimalSize: Size): Size {
            val screenHeight = min(context.resources.displayMetrics.heightPixels, 1920)
            val targetHeight = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (resolution == "medium" || resolution == "low") {
                    resolutionMapPortrait[resolution]!!
                } else {
                    screenHeight
                }
            } else {
                if (resolution == "medium" || resolution == "low") {
                    resolutionMapLandscape[resolution]!!
                } else {
                    screenHeight
                }
            }.run { min(this, screenHeight) }

            var targetWidth = (optimalSize.width.toFloat() / optimalSize.height * targetHeight).toInt()
            if (targetWidth % 2 == 1) {
                // Keep the width even
                targetWidth += 1
            }
            return Size(targetWidth, targetHeight)
        }

        fun getFocus(): Float = levelToZoom(focusLevel)

        /**
         * An unknown frameSize falls back to the "medium" entry of the map for the current
         * orientation.
         */
        fun getPreviewSize(context: Context) = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> frameSizeMapLandscape
            else -> frameSizeMapPortrait
        }.run { this[frameSize] ?: this["medium"]!! }

        fun getZoom(): Float = levelToZoom(zoomLevel)

        fun isScanCode(): Boolean = mode == "scanCode"

        fun setFocusLevel(level: Int): Float {
            focusLevel = level
            return getFocus()
        }

        fun setZoomLevel(level: Int) {
            zoomLevel = level
        }

        /**
         * This is the inverse of levelToZoom, truncated and clamped to the range 0..zoomLevel.
         * Example: zoom 0.55 gives 4.5, which truncates to 4; with a current zoomLevel of 2, the
         * result is 2.
         */
        fun zoomToLevel(zoom: Float): Int {
            val level = (zoom * 10 - 1).toInt()
            return min(max(level, 0), zoomLevel)
        }

        companion object {
            private val frameSizeMapPortrait: Map<String, Size> by lazy {
                mapOf("small" to Size(288, 384), "medium" to Size(480, 640), "large" to Size(720, 960))
            }
            private val frameSizeMapLandscape: Map<String, Size> by lazy {
                mapOf("small" to Size(384, 288), "medium" to Size(640, 480), "large" to Size(960, 720))
            }
            private val resolutionMapPortrait: Map<String, Int> by lazy { resolutionPortraitInit() }
            private val resolutionMapLandscape: Map<String, Int> by lazy { resolutionLandscapeInit() }

            /**
             * Level n maps to (n+1)/10, so the default level 1 gives 0.2 and level 9 gives 1.0.
             */
            fun levelToZoom(level: Int): Float = (level + 1) / 10F
        }
    }

    interface Callback<T> {
        fun onSuccess(data: T)
        fun onError(error: Throwable)
    }

    interface DecodeCallback {
        fun onDecoded(result: Result?)
    }

    interface PreviewCallback {
        fun onPreviewFrame(camera: Camera<*>, data: ByteArray, width: Int, height: Int)
    }

    interface StatusListener {
        fun onStatusChanged(status: CameraStatus)
    }

    object RangeUtils {
        /**
         * True when the current ID equals either the back or the front ID of the camera's range.
         */
        fun <ID> isInRange(camera: Camera<ID>): Boolean = camera.getCameraId() == camera.getCameraRange().back
                || camera.getCameraId() == camera.getCameraRange().front
    }

    object Singleton {
    }
}
