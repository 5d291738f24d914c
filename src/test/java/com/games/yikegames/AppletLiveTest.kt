/*
 * Drives applet fa0014's live player, live pusher and getImageInfo through its page's bridge, then
 * checks each answer and the custom events the runtime scripts back into the page. Every test runs
 * inside launched: it starts the store, binds the runtime's service, installs LiveComponents into
 * the client's config, starts the applet and hands over its current page. Its finally stops the
 * store and empties RecordingWebView.scripts, the shared list that event reads. A local HttpServer
 * keeps what pushers post in pushed. Within a test, tasks go insert first and remove last, and
 * each call gets its own id.
 */
package com.games.yikegames

import android.net.Uri
import android.view.SurfaceView
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.media.video.live.LivePlayerManager
import com.syvonix.lib.applet.media.video.live.LivePusherManager
import com.syvonix.lib.applet.page.FullscreenPageView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.games.yikegames.AppletMediaTest.Companion.page
import com.games.yikegames.AppletMediaTest.RecordingWebView
import stubs.device.LiveComponents
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The applet's live player and pusher, and the image info of the applet's files, called by its pages through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppletLiveTest {

    /** Waits for the page's custom event [name] of the live view [id] whose data has [key] = [value]. */
    private fun event(name: String, id: String, key: String, value: Any): JSONObject {
        // The event's data is the text between this prefix and the script's last comma, so commas
        // inside the JSON itself don't cut it short.
        val start = "subscribeHandler('$name',"
        // Rescans every recorded script on each call and keeps the last match, so a later event of
        // the same view overrides an earlier one. Values compare as strings, so the Int 1 matches
        // a JSON 1.
        fun found() = RecordingWebView.scripts.filter { it.contains(start) }
            .map { JSONObject(it.substringAfter(start).substringBeforeLast(",")) }
            .lastOrNull { it.optString("nativeViewId") == id && it.opt(key)?.toString() == value.toString() }
        // found() runs again for the return value, so the caller gets the latest match at that
        // moment rather than the one that ended the wait.
        AppStart.idle(0) { found() != null }
        return found()!!
    }

    /** A live stream server on this machine: it takes the pictures a pusher posts. */
    private val pushed = CopyOnWriteArrayList<ByteArray>()
    /**
     * Port 0 lets the system pick a free port, which each test reads back from address.port;
     * backlog 0 means the system default. Each call makes a new server, which the test that made
     * it stops.
     */
    private fun streamServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Any request under /push/, whatever the room, adds its whole body to pushed. The handler
        // runs on the server's own thread, hence the copy-on-write list the test thread reads.
        createContext("/push/") { exchange ->
            pushed.add(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    /**
     * The runtime's service is bound before the live components go into FinAppClient's config, and
     * both happen before the applet starts. The current page is cast to FullscreenPageView, which
     * the tests need for pageCore.
     */
    private fun launched(test: (FullscreenPageView) -> Unit) {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            LiveComponents.install(FinAppClient.finAppConfig!!)
            test(AppletStart.startBehindTheCheck("fa0014").host.getCurrentPage() as FullscreenPageView)
        } finally {
            // Clearing the recorded scripts keeps one test's events from matching the next test's
            // event() calls.
            store.stop()
            RecordingWebView.scripts.clear()
        }
    }

    @Test
    fun aLivePlayerIsMadePlayedPausedAndRemovedThroughItsTaskWithItsEventsSentBack() = launched { first ->
        val server = streamServer()
        try {
            // Only this URL's address is used, since the server has no /live/ context. The shadow
            // player answers from the media info registered for this source: 600000 ms (600 s)
            // long, with no preparation delay.
            val stream = "http://127.0.0.1:${server.address.port}/live/garden.flv"
            // The device's media player has the stream.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream), null), ShadowMediaPlayer.MediaInfo(600_000, 0))
            // The id must differ on each call, because answers are matched by id in the shared
            // script list.
            fun task(json: String, id: Int) = page(first, "invokeLivePlayerTask", json, id)

            val insert = task("{\"nativeViewId\":\"lp1\",\"type\":\"insert\",\"data\":{\"src\":\"$stream\",\"position\":{\"left\":0,\"top\":40,\"width\":320,\"height\":180}}}", 1)
            assertEquals("invokeLivePlayerTask:ok", insert.getString("errMsg"))
            // The player is the one SurfaceView among pageCore's children; single() fails if the
            // insert added none or more than one.
            val view = (0 until first.pageCore.childCount).map { first.pageCore.getChildAt(it) }.filterIsInstance<SurfaceView>().single()
            // The position's height of 180 is scaled by the screen density: at 1.0 the view is 180
            // px, at 2.0 it is 360, with 1 px allowed for rounding.
            assertEquals(180 * first.resources.displayMetrics.density, view.layoutParams.height.toFloat(), 1f)

            assertEquals("invokeLivePlayerTask:ok", task("{\"nativeViewId\":\"lp1\",\"type\":\"play\"}", 2).getString("errMsg"))
            assertEquals("statechange", event("custom_event_onLivePlayerEvent", "lp1", "state", "playing").getString("eventName"))
            // The manager hands back the component LiveComponents installed; its player is the
            // MediaPlayer whose shadow state is read after removal.
            val player = (LivePlayerManager.getPlayer("lp1") as LiveComponents.Player).player
            assertTrue(player.isPlaying)

            // The pause's answer isn't checked. Waiting for the paused event first means the pause
            // has been applied before isPlaying is read.
            task("{\"nativeViewId\":\"lp1\",\"type\":\"pause\"}", 3)
            event("custom_event_onLivePlayerEvent", "lp1", "state", "paused")
            assertFalse(player.isPlaying)

            // Removing detaches the view from pageCore and releases the player, which the shadow
            // reports as END.
            assertEquals("invokeLivePlayerTask:ok", task("{\"nativeViewId\":\"lp1\",\"type\":\"remove\"}", 4).getString("errMsg"))
            assertNull(view.parent)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
            // A removed player takes no more tasks.
            assertEquals("invokeLivePlayerTask:fail no live player lp1", task("{\"nativeViewId\":\"lp1\",\"type\":\"play\"}", 5).getString("errMsg"))
            // With no live component named in the host's settings (as in this app), no player is made.
            FinAppEnv.finAppConfig.componentClassNames = null
            // The failure names the missing component, unlike the answer for the removed lp1.
            assertEquals("invokeLivePlayerTask:fail no live-player component", task("{\"nativeViewId\":\"lp2\",\"type\":\"insert\",\"data\":{\"src\":\"$stream\"}}", 6).getString("errMsg"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aLivePusherPushesTheCamerasPicturesToItsUrlWhileStartedAndIsRemovedThroughItsTask() = launched { first ->
        val server = streamServer()
        // One back camera, so the pusher has a camera to open; the finally clears it.
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK })
        try {
            val url = "http://127.0.0.1:${server.address.port}/push/room7"
            fun task(json: String, id: Int) = page(first, "invokeLivePusherTask", json, id)

            assertEquals("invokeLivePusherTask:ok", task("{\"nativeViewId\":\"push1\",\"type\":\"insert\",\"data\":{\"url\":\"$url\",\"position\":{\"width\":300,\"height\":400}}}", 1).getString("errMsg"))
            val view = (0 until first.pageCore.childCount).map { first.pageCore.getChildAt(it) }.filterIsInstance<SurfaceView>().single()
            val holder = shadowOf(view).fakeSurfaceHolder
            // The shadow's surface holder fires no callbacks by itself. Calling surfaceCreated on
            // a copy of its callback list opens the camera, as a device would when the surface
            // appears.
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            val camera = (LivePusherManager.getPusher("push1") as LiveComponents.Pusher).camera
            val size = camera.parameters.previewSize
            // One preview frame of YUV 4:2:0 size: width × height luma bytes plus half as many
            // again, so 320 × 240 gives 115200 bytes. The bytes repeat a pattern, so the server's
            // copy can be compared byte for byte.
            val frame = ByteArray(size.width * size.height * 3 / 2) { (it % 251).toByte() }

            // Not started: a picture goes nowhere.
            shadowOf(camera).invokePreviewCallback(frame)
            assertEquals("invokeLivePusherTask:ok", task("{\"nativeViewId\":\"push1\",\"type\":\"start\"}", 2).getString("errMsg"))
            event("custom_event_onLivePusherEvent", "push1", "state", "pushing")
            assertTrue(shadowOf(camera).isPreviewing)
            shadowOf(camera).invokePreviewCallback(frame)
            // Waiting for the pushed count of 1 first means the server has received the post
            // before pushed.size is read.
            event("custom_event_onLivePusherEvent", "push1", "pushed", 1)
            assertEquals(1, pushed.size)
            // The server got the camera's picture.
            assertArrayEquals(frame, pushed[0])

            task("{\"nativeViewId\":\"push1\",\"type\":\"pause\"}", 3)
            event("custom_event_onLivePusherEvent", "push1", "state", "paused")
            shadowOf(camera).invokePreviewCallback(frame)
            task("{\"nativeViewId\":\"push1\",\"type\":\"remove\"}", 4)
            // Still one: neither the frame sent before start nor the one sent while paused was
            // posted.
            assertEquals(1, pushed.size)
            assertFalse(shadowOf(camera).isPreviewing)
            assertNull(view.parent)

            // A push the server refuses is told to the page as the pusher's error.
            task("{\"nativeViewId\":\"push2\",\"type\":\"insert\",\"data\":{\"url\":\"http://127.0.0.1:${server.address.port}/none\",\"autopush\":true}}", 5)
            // autopush makes push2 start on insert, with no start task and no surface callback.
            // Its /none path matches no context, so the server answers 404.
            event("custom_event_onLivePusherEvent", "push2", "state", "pushing")
            shadowOf((LivePusherManager.getPusher("push2") as LiveComponents.Pusher).camera).invokePreviewCallback(frame)
            assertEquals("error", event("custom_event_onLivePusherEvent", "push2", "errMsg", "push refused: 404").getString("eventName"))
            task("{\"nativeViewId\":\"push2\",\"type\":\"remove\"}", 6)
        } finally {
            server.stop(0)
            ShadowCamera.clearCameraInfo()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's image decoder, which tells an image's type
    fun getImageInfoAnswersTheSizeAndTypeOfAnImageInThePackageATempFileOrAtAnAddress() = launched { first ->
        val server = streamServer().apply {
            // Sends the badge bytes as image/png for every path, but with status 404 unless the
            // path ends in badge.png. So the none.png answer below has a body and is still
            // refused.
            createContext("/img/") { exchange ->
                val png = java.io.File(System.getProperty("stubs.dir"), "appletstore/data/applets/fa0014/images/badge.png").readBytes()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(if (exchange.requestURI.path.endsWith("badge.png")) 200 else 404, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
        }
        try {
            val packaged = page(first, "getImageInfo", "{\"src\":\"/images/badge.png\"}", 1)
            assertEquals("getImageInfo:ok", packaged.getString("errMsg"))
            assertEquals(24, packaged.getInt("width"))
            assertEquals(16, packaged.getInt("height"))
            assertEquals("png", packaged.getString("type"))
            assertEquals("up", packaged.getString("orientation"))

            // An image at an address is saved in the applet's temp folder; its finfile path answers again.
            val remote = page(first, "getImageInfo", "{\"src\":\"http://127.0.0.1:${server.address.port}/img/badge.png\"}", 2)
            assertEquals(24, remote.getInt("width"))
            val temp = remote.getString("path")
            assertTrue(temp, temp.matches(Regex("finfile://tmp_[0-9a-f]{32}\\.png")))
            assertEquals(16, page(first, "getImageInfo", "{\"src\":\"$temp\"}", 3).getInt("height"))

            // A temp file and a package file that don't exist both answer 'file not found', while
            // the server's 404 answers 'image error!'.
            assertEquals("getImageInfo:fail file not found", page(first, "getImageInfo", "{\"src\":\"finfile://tmp_none.png\"}", 4).getString("errMsg"))
            assertEquals("getImageInfo:fail file not found", page(first, "getImageInfo", "{\"src\":\"/images/none.png\"}", 5).getString("errMsg"))
            assertEquals("getImageInfo:fail image error!", page(first, "getImageInfo", "{\"src\":\"http://127.0.0.1:${server.address.port}/img/none.png\"}", 6).getString("errMsg"))
        } finally {
            server.stop(0)
        }
    }
}
