/*
 * Runs a started applet's video, camera and chooseImage calls through the page's bridge and checks
 * the answers and the events scripted back into the page. Two shadows replace Robolectric's own.
 * PictureCamera hands takePicture's jpeg callback the bytes held in its companion's picture.
 * RecordingWebView records every evaluated script in a shared list before passing it on. page(),
 * also used by AppletLiveTest, invokes a handler on the page's JS interface and waits for the
 * callback script carrying that call's id; events() and videoEvent() read custom events from the
 * same list. Both companion values live for the whole process, so each test clears them in its
 * finally.
 */
package com.games.yikegames

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.scan.CameraView
import com.syvonix.lib.applet.camera.scan.RealisticCamera1
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.page.components.coverview.view.CoverContainerView
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/** The applet's media, camera and embedded-view APIs, called by its pages through the bridge the runtime registers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppletMediaTest.RecordingWebView::class, AppletMediaTest.PictureCamera::class])
class AppletMediaTest {

    /** The device's camera, whose pictures are [picture] (Robolectric's own hands an empty one). */
    @Implements(android.hardware.Camera::class)
    class PictureCamera : ShadowCamera() {
        /**
         * Robolectric injects the shadowed Camera here; it is passed to the jpeg callback as the
         * picture's camera.
         */
        @org.robolectric.annotation.RealObject
        private lateinit var camera: android.hardware.Camera

        /**
         * Only the jpeg callback is called, with picture as it stands. Left empty, it is zero
         * bytes, which the takePhoto test expects to fail.
         */
        @Implementation
        override fun takePicture(shutter: android.hardware.Camera.ShutterCallback?, raw: android.hardware.Camera.PictureCallback?, jpeg: android.hardware.Camera.PictureCallback?) {
            jpeg?.onPictureTaken(picture, camera)
        }

        companion object {
            var picture = ByteArray(0)
        }
    }

    /** Robolectric's web view, keeping every script the runtime sends its pages (events come between the answers). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Records the script first, then lets ShadowWebView run its own handling of it.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts.add(script)
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * Shared by every test here and by AppletLiveTest. Copy-on-write lets readers iterate
             * while scripts are still being added.
             */
            val scripts = CopyOnWriteArrayList<String>()
        }
    }

    companion object {
        /** The page script's call [event], as its bridge receives it; the answer is what the runtime sends back. */
        fun page(page: FullscreenPageView, event: String, params: String, id: Int): JSONObject {
            val web = shadowOf(page.pageCore.pageWebView.platform)
            (web.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface).invokeHandler(event, params, "$id")
            // The answer is matched by call id. For id 3 the prefix is
            // FinChatJSBridge.invokeCallbackHandler(3, and its comma keeps it from matching id 31.
            // The JSON is the text up to the last ')'. Scripts stay recorded until a test's
            // finally, so a repeated id would return the earlier answer.
            val start = "FinChatJSBridge.invokeCallbackHandler($id,"
            AppStart.idle(0) { RecordingWebView.scripts.any { it.contains(start) } }
            val script = RecordingWebView.scripts.first { it.contains(start) }
            return JSONObject(script.substringAfter(start).substringBeforeLast(")"))
        }
    }

    /** The custom events [name] the page got so far, with their data. */
    private fun events(name: String, eventName: String): List<JSONObject> {
        // Unlike page(), this doesn't wait: it returns the matching events already recorded,
        // oldest first.
        val start = "subscribeHandler('$name',"
        return RecordingWebView.scripts.filter { it.contains(start) }
            .map { JSONObject(it.substringAfter(start).substringBeforeLast(",")) }
            .filter { it.optString("eventName") == eventName }
    }

    private fun videoEvent(eventName: String): JSONObject {
        // Waits for at least one such event, then returns the newest.
        AppStart.idle(0) { events("custom_event_onVideoEvent", eventName).isNotEmpty() }
        return events("custom_event_onVideoEvent", eventName).last()
    }

    @Test
    fun aPagesVideoIsInsertedPlayedSeekedPausedAndRemovedThroughItsTasksWithItsEventsSentBack() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0014").host
            val first = host.getCurrentPage() as FullscreenPageView
            val context = RuntimeEnvironment.getApplication()
            // The shadow player answers from the media info registered for this source: 10000 ms,
            // which metadata reports as 10 s.
            val clip = Uri.fromFile(File(context.cacheDir, "garden.mp4")).toString()
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(clip), null), ShadowMediaPlayer.MediaInfo(10_000, 0))

            val insert = "{\"nativeViewId\":\"v1\",\"type\":\"insert\",\"data\":{\"src\":\"$clip\",\"position\":{\"left\":10,\"top\":20,\"width\":300,\"height\":200}}}"
            assertEquals("invokeNativeViewTask:ok", page(first, "invokeNativeViewTask", insert, 1).getString("errMsg"))
            // The video is the one VideoPlayer among pageCore's children, named by its
            // nativeViewId.
            val video = (0 until first.pageCore.childCount).map { first.pageCore.getChildAt(it) }.filterIsInstance<VideoPlayer>().single()
            assertEquals("v1", video.playerId)
            assertEquals(10f, videoEvent("onVideoLoadedMetaData").getDouble("duration").toFloat(), 0.01f)

            page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v1\",\"type\":\"play\"}", 2)
            assertTrue(video.isPlaying)
            assertEquals("v1", videoEvent("onVideoPlay").getString("videoPlayerId"))
            // Waits for a time update of at least 0.5 s, so playback has moved on before the seek.
            AppStart.idle(0) { events("custom_event_onVideoEvent", "onVideoTimeUpdate").any { it.getDouble("currentTime") >= 0.5 } }

            page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v1\",\"type\":\"seek\",\"data\":{\"position\":6}}", 3)
            assertEquals(6.0, videoEvent("onVideoSeekComplete").getDouble("position"), 0.3)
            page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v1\",\"type\":\"pause\"}", 4)
            assertFalse(video.isPlaying)
            videoEvent("onVideoPause")

            assertEquals("invokeNativeViewTask:ok", page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v1\",\"type\":\"remove\"}", 5).getString("errMsg"))
            // Removal detaches the video from pageCore.
            assertNull(video.parent)
            // A removed video takes no more tasks.
            assertEquals("invokeNativeViewTask:fail no native view v1", page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v1\",\"type\":\"play\"}", 6).getString("errMsg"))

            // A source the device can't open is told to the page as the video's error.
            val broken = Uri.fromFile(File(context.cacheDir, "broken.mp4")).toString()
            // Setting this source makes the shadow player throw; the exception's message reaches
            // the page as the error event's errMsg.
            ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(broken), null), IOException("no such clip"))
            page(first, "invokeNativeViewTask", "{\"nativeViewId\":\"v2\",\"type\":\"insert\",\"data\":{\"src\":\"$broken\"}}", 7)
            assertEquals("no such clip", videoEvent("onVideoError").getString("errMsg"))
        } finally {
            store.stop()
            RecordingWebView.scripts.clear()
        }
    }

    @Test
    fun theCameraOpensTakesAPictureToATempFileAndScansACodeTheTestMakes() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0014").host
            val first = host.getCurrentPage() as FullscreenPageView
            // The device: one back camera.
            ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK })
            fun task(json: String, id: Int) = page(first, "invokeNativeViewTask", json, id)
            // Inserts a camera view, fires its surface's creation, waits for onCameraInitDone of
            // that id and returns the manager's top component. For single() to hold, only one
            // CameraView may be in pageCore at a time, so cam1 is removed before scan1 opens.
            fun open(id: String, mode: String, callId: Int): RealisticCamera1 {
                task("{\"nativeViewId\":\"$id\",\"viewType\":\"camera\",\"type\":\"insert\",\"data\":{\"mode\":\"$mode\",\"position\":{\"width\":300,\"height\":400}}}", callId)
                val view = (0 until first.pageCore.childCount).map { first.pageCore.getChildAt(it) }.filterIsInstance<CameraView>().single()
                // The view's surface comes up: the camera opens on it.
                val holder = shadowOf(view).fakeSurfaceHolder
                holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
                AppStart.idle(0) { RecordingWebView.scripts.any { it.contains("subscribeHandler('onCameraInitDone',{\"nativeViewId\":\"$id\"") } }
                return CameraManager.getOrCreate(host).topComponent as RealisticCamera1
            }

            val camera = open("cam1", "normal", 1)
            assertTrue(shadowOf(camera.device).isPreviewing)
            // Another page opened over the camera's stops its preview; back on its page, the preview goes on.
            host.appService!!.bridge.call("navigateTo", "{\"url\":\"pages/detail/detail\"}", "90")
            AppStart.idle(0) { host.getPageManager()!!.pages().size == 2 }
            // The camera's page is covered, so its preview stops and the camera reports paused.
            assertTrue(camera.isPaused())
            assertFalse(shadowOf(camera.device).isPreviewing)
            host.appService!!.bridge.call("navigateBack", "{}", "91")
            AppStart.idle(0) { host.getCurrentPage() === first }
            assertTrue(shadowOf(camera.device).isPreviewing)
            // A picture that comes with no data fails; one with data is the applet's temp file, which its own APIs read.
            assertTrue(task("{\"nativeViewId\":\"cam1\",\"type\":\"takePhoto\"}", 2).getString("errMsg").startsWith("invokeNativeViewTask:fail"))
            // An 8 × 6 bitmap compressed to JPEG at quality 90 becomes the next picture.
            PictureCamera.picture = java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // Call ids need only be unique within the test, not in order.
            val photo = task("{\"nativeViewId\":\"cam1\",\"type\":\"takePhoto\"}", 5)
            assertEquals("invokeNativeViewTask:ok", photo.getString("errMsg"))
            assertTrue(photo.getString("tempImagePath").startsWith("finfile://tmp_"))
            // Reading the temp file back through getImageInfo gives the bitmap's width, 8.
            assertEquals(8, page(first, "getImageInfo", "{\"src\":\"${photo.getString("tempImagePath")}\"}", 6).getInt("width"))
            task("{\"nativeViewId\":\"cam1\",\"type\":\"remove\"}", 3)
            // After removal the manager holds no camera component.
            assertFalse(CameraManager.getOrCreate(host).hasComponents)

            // Scanning: a frame showing a QR code the test makes gives the page its text.
            val scanner = open("scan1", "scanCode", 4)
            val size = scanner.device!!.parameters.previewSize
            // A QR code of the preview's exact size, so each matrix cell maps to one pixel;
            // code[x, y] is true for a dark module.
            val code = QRCodeWriter().encode("fa0014:garden-7", BarcodeFormat.QR_CODE, size.width, size.height)
            // 128 fills the whole frame, so the chroma bytes after the luma plane carry no colour
            // and the frame is grey-scale.
            val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
            // Only the luma plane is written, row by row at y × width + x: dark modules become 0
            // and light ones 255. At width 320, pixel (5, 2) is byte 645.
            for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = if (code[x, y]) 0 else 255.toByte()
            shadowOf(scanner.device).invokePreviewCallback(frame)
            AppStart.idle(0) { RecordingWebView.scripts.any { it.contains("subscribeHandler('onCameraScanCode',") } }
            val scanned = RecordingWebView.scripts.first { it.contains("subscribeHandler('onCameraScanCode',") }
            assertTrue(scanned, scanned.contains("\"result\":\"fa0014:garden-7\""))
            assertTrue(scanned.contains("\"type\":\"QR_CODE\""))
        } finally {
            store.stop()
            RecordingWebView.scripts.clear()
            ShadowCamera.clearCameraInfo()
            // Reset so that a later test's takePicture hands back zero bytes again.
            PictureCamera.picture = ByteArray(0)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's JPEG encoder and decoder
    fun chooseImageTakesAPhotoWithTheDevicesCameraIntoATempFile() = AppletStart.launched { host, service ->
        val call = service.send("chooseImage", "{\"sourceType\":[\"camera\"]}")
        // The camera screen opens for the applet's screen, and asks the device's camera for a photo; the camera hands back its picture.
        val launch = shadowOf(host.activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(EasyCameraActivity::class.java, launch).setup().get()
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture's data extra is a 40 × 30 all-red bitmap.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Delivers the capture to the camera screen, which then sets its own result.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", picture))
        val shot = shadowOf(screen).resultIntent
        // As on a device, the media retriever can't open a JPEG (it is no clip).
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(shot.getStringExtra("extraResultCaptureImagePath")), IllegalArgumentException("not a clip"))
        // Hands the camera screen's result code and intent back to the host's activity, which
        // finishes the chooseImage call.
        shadowOf(host.activity).receiveResult(launch, shadowOf(screen).resultCode, shot)

        val answer = service.answer(call)
        assertEquals("chooseImage:ok", answer.getString("errMsg"))
        val path = answer.getJSONArray("tempFilePaths").getString(0)
        assertTrue(path, path.startsWith("finfile://tmp_IMG_") && path.endsWith(".jpg"))
        val file = File(host.appConfig.getFinFileAbsolutePath(host.activity, path))
        assertEquals(File(host.appConfig.getFinFileAbsolutePath(host.activity, "finfile://temp")), file.parentFile)
        // The answer's size is the saved file's length in bytes.
        assertEquals(file.length(), answer.getJSONArray("tempFiles").getJSONObject(0).getLong("size"))
        // The camera's picture, as a JPEG (lossy: red stays red).
        val saved = android.graphics.BitmapFactory.decodeFile(file.path)
        assertEquals(40 to 30, saved.width to saved.height)
        // The centre pixel of a 40 × 30 image is (20, 15). JPEG loss may shift it a little, hence
        // red above 240 and green below 16.
        assertTrue(Color.red(saved.getPixel(20, 15)) > 240 && Color.green(saved.getPixel(20, 15)) < 16)
    }
}
