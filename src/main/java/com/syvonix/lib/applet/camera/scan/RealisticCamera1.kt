/*
 * Drives an android.hardware.Camera for a camera view. open releases any earlier device, applies
 * the status's preview size and flash, starts the preview and reports the status. Each preview
 * frame goes to the preview callbacks and, while scanning and not paused, is turned into grey
 * pixels for BarcodeDecoder, whose results go to the decode callbacks. takePicture allows one
 * capture at a time on a started camera and restarts the preview afterwards. The started, paused
 * and capturing flags track the device, and stop clears all three as it releases it.
 */
package com.syvonix.lib.applet.camera.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.SurfaceView
import com.syvonix.lib.applet.camera.CameraSurface
import com.syvonix.lib.applet.camera.config.CameraConfig
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's camera (android.hardware.Camera) behind a page's camera component: its preview on
 * [surface], pictures taken to files in the cache, and in scanCode mode each preview frame read for
 * a code (decode callbacks hear the text).
 */
@Suppress("DEPRECATION")
class RealisticCamera1(private val context: Context, private val surface: CameraSurface) : Camera<Int> {

    /** The opened device, null while none is open. */
    var device: android.hardware.Camera? = null
        private set

    private val extras = HashMap<Int, Any?>()
    /**
     * Copy-on-write lists, so callbacks added or removed while a frame is delivered do not disturb
     * the loop over them.
     */
    private val decodeCallbacks = CopyOnWriteArrayList<Camera.DecodeCallback>()
    private val previewCallbacks = CopyOnWriteArrayList<Camera.PreviewCallback>()
    private var status = Camera.CameraStatus()
    private var cameraId: Int? = null
    /**
     * started holds from start until stop; paused marks a stopped preview on a started camera;
     * capturing holds from takePicture until its picture arrives.
     */
    private var paused = false
    private var started = false
    private var capturing = false
    private val decoder by lazy { BarcodeDecoder() }

    fun setExtras(key: Int, value: Any?) {
        extras[key] = value
    }

    fun getExtras(key: Int): Any? = extras[key]

    /** Opens camera [id] with [status] and starts its preview; [listener] hears the status it runs with. */
    fun open(id: Int, status: Camera.CameraStatus, listener: Camera.StatusListener) {
        // Any open device is released first, so reopening, e.g. to switch cameras, does not keep
        // the previous one. If Camera.open then throws, device stays null.
        stop()
        this.status = status
        cameraId = id
        device = android.hardware.Camera.open(id)
        // Parameters are applied before the preview starts.
        applyParameters()
        start()
        listener.onStatusChanged(status)
    }

    private fun applyParameters() {
        val camera = device ?: return
        val parameters = camera.parameters
        // The preview size comes from the status, worked out for this context.
        val size = status.getPreviewSize(context)
        parameters.setPreviewSize(size.width, size.height)
        val flash = status.flashMode
        // A flash mode the device does not list, or a device that lists none (null), leaves the
        // flash setting unchanged.
        if (parameters.supportedFlashModes?.contains(flash) == true) parameters.flashMode = flash
        camera.parameters = parameters
    }

    override fun addDecodeCallback(callback: Camera.DecodeCallback) {
        decodeCallbacks.add(callback)
    }

    override fun addPreviewCallback(callback: Camera.PreviewCallback) {
        previewCallbacks.add(callback)
    }

    override fun removePreviewCallback(callback: Camera.PreviewCallback) {
        previewCallbacks.remove(callback)
    }

    override fun captureBitmap(callback: Camera.Callback<Bitmap>) {
        // BitmapFactory returns null for data it cannot decode, which reaches the callback as an
        // error.
        takePicture({ data -> BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IllegalStateException("no picture") }, callback)
    }

    /**
     * Each picture is written to cache/fin_camera as photo_<millis>.jpg, and the folder is created
     * when needed.
     */
    override fun captureFile(callback: Camera.Callback<File>?) {
        takePicture({ data ->
            val dir = File(context.cacheDir, "fin_camera").apply { mkdirs() }
            File(dir, "photo_${System.currentTimeMillis()}.jpg").apply { writeBytes(data) }
        }, callback)
    }

    private fun <T> takePicture(convert: (ByteArray) -> T, callback: Camera.Callback<T>?) {
        val camera = device
        // Refuses with an error when no device is open, the preview was never started, or a
        // capture is still running, e.g. a second tap before the first picture returns.
        if (camera == null || !started || capturing) {
            callback?.onError(IllegalStateException("camera not ready"))
            return
        }
        // Set before takePicture, so a second call in the meantime is refused.
        capturing = true
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        camera.takePicture(null, null) { data, taken ->
            capturing = false
            // The preview stops when a picture is taken; it goes on for the next one.
            if (!paused) taken.startPreview()
            try {
                // A null or empty JPEG, or a failure in convert, reaches the callback as onError.
                callback?.onSuccess(convert(data?.takeIf { it.isNotEmpty() } ?: throw IllegalStateException("no picture")))
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    override fun getCameraId(): Int? = cameraId

    /** The first front and back cameras the device has (0 for one it lacks). */
    override fun getCameraRange(): CameraConfig.CameraRange<Int> {
        var front = 0
        var back = 0
        val info = android.hardware.Camera.CameraInfo()
        // Counting down, the last match is the lowest index of each facing. With cameras 0 back, 1
        // front, 2 back this gives front 1 and back 0. Any camera that is not front-facing counts
        // as back.
        for (i in android.hardware.Camera.getNumberOfCameras() - 1 downTo 0) {
            android.hardware.Camera.getCameraInfo(i, info)
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) front = i else back = i
        }
        return CameraConfig.CameraRange(front, back)
    }

    override fun getStatus(): Camera.CameraStatus = status

    override fun isCapturing() = capturing

    override fun isPaused() = paused

    /**
     * Ready needs an open device and a started preview; pausing does not clear it.
     */
    override fun isReady() = device != null && started

    /**
     * Scanning needs ready plus scanCode status, even while paused; onFrame skips decoding while
     * paused.
     */
    override fun isScanning() = isReady() && status.isScanCode()

    override fun isStarted() = started

    override fun pause() {
        // Pausing before start does nothing, so resume only ever follows a real pause.
        if (!started) return
        paused = true
        device?.stopPreview()
    }

    override fun resume() {
        if (!paused) return
        paused = false
        device?.startPreview()
    }

    override fun saveWithInfo(file: File, extraInfo: JSONObject) {
        file.parentFile?.mkdirs()
        // The info goes into a sibling file with .json added, e.g. a.jpg.json. Only the folder is
        // made for file itself.
        File(file.path + ".json").writeText(extraInfo.toString())
    }

    override fun setFlashMode(flashMode: String) {
        // The status keeps the mode even with no device or an unsupported mode, so a later open
        // applies it through applyParameters.
        status.flashMode = flashMode
        val camera = device ?: return
        val parameters = camera.parameters
        if (parameters.supportedFlashModes?.contains(flashMode) == true) {
            parameters.flashMode = flashMode
            camera.parameters = parameters
        }
    }

    override fun setFrameSize(frameSize: String) {
        status.frameSize = frameSize
        // The preview size may only change while the preview is stopped. A live preview is
        // therefore stopped around applyParameters and restarted, and a paused one stays stopped.
        val live = started && !paused
        if (live) device?.stopPreview()
        applyParameters()
        if (live) device?.startPreview()
    }

    /**
     * The preview is shown on the SurfaceView's holder when the surface is one; another kind of
     * CameraSurface gets no preview display.
     */
    override fun start() {
        val camera = device ?: return
        (surface as? SurfaceView)?.holder?.let { camera.setPreviewDisplay(it) }
        camera.setPreviewCallback { data, _ -> onFrame(data) }
        // Starting also clears paused, and started is set only after startPreview returns.
        camera.startPreview()
        started = true
        paused = false
    }

    /** A preview frame (NV21: its first width × height bytes are the light of each pixel). */
    private fun onFrame(data: ByteArray) {
        // The size is read from the current parameters on each frame; a frame that arrives with no
        // device open is dropped.
        val size = device?.parameters?.previewSize ?: return
        previewCallbacks.forEach { it.onPreviewFrame(this, data, size.width, size.height) }
        // Preview callbacks hear every frame; decoding happens only in scanCode mode and not while
        // paused.
        if (!status.isScanCode() || paused) return
        // Each luma byte becomes an opaque grey ARGB pixel, e.g. 0x80 gives 0xFF808080. The
        // masking turns the signed byte into 0–255, and the colour bytes after width × height are
        // left out.
        val pixels = IntArray(size.width * size.height) { i ->
            val y = data[i].toInt() and 0xff
            (0xff shl 24) or (y shl 16) or (y shl 8) or y
        }
        // When no code is found the result is null, and the frame ends without a decode callback.
        val result = decoder.decodePixels(size.width, size.height, pixels) ?: return
        decodeCallbacks.forEach { it.onDecoded(result) }
    }

    override fun stop() {
        device?.let {
            // The frame callback is removed before the device is stopped and released, so no frame
            // arrives for a released device.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        // The flags are reset even when nothing was open, so stop can be called at any time, as
        // open does first.
        device = null
        started = false
        paused = false
        capturing = false
    }

    override fun toZoom(level: Float): Float {
        // Only the status changes here: the level goes through zoomToLevel and is stored, and the
        // zoom the status then reports is returned.
        status.setZoomLevel(status.zoomToLevel(level))
        return status.getZoom()
    }
}
