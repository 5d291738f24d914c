package com.games.yikegames

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.content.ComponentName
import android.net.Uri
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas2.CanvasView
import com.syvonix.lib.applet.canvas.render.RenderTaskRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.media.video.live.LivePlayerManager
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.video.embedded.VideoPlayerEmbeddedClient
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView
import stubs.device.LiveComponents
import stubs.map.MapLayout

/**
 * The page's same-layer widgets. The X5 core (no core loads here) hands the page's elements to the page's
 * widget factory and gives each widget a surface: the tests take the core's part in that; the page's and
 * service's own calls go through the bridges as the scripts make them.
 */
@RunWith(RobolectricTestRunner::class)
class AppletEmbeddedTest {

    /** The X5 core's widget for one element (the client reports its errors to it). */
    private class Widget(private val id: Long) : IEmbeddedWidget {
        override fun getWidgetId() = id
        override fun setEventResponseType(type: IEmbeddedWidget.EventResponseType?) {}
        override fun evaluateJavascript(script: String?, callback: android.webkit.ValueCallback<String>?) {}
        override fun onClientError(client: IEmbeddedWidgetClient?) {}
    }

    private var callbackId = 100

    /** The page script's call of [api]; the answer, once the page has it. */
    private fun ShadowWebView.call(bridge: FinWebView.JsInterface, api: String, params: String): JSONObject {
        val id = (++callbackId).toString()
        bridge.invokeHandler(api, params, id)
        AppStart.idle(0) { lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler($id,") }
        return JSONObject(lastEvaluatedJavascript.substringAfter("invokeCallbackHandler($id,").substringBeforeLast(")").trim().trim('\'', '"').replace("\\\"", "\""))
    }

    /** The X5 core's surface for a widget, over a bitmap whose posted frames the test reads back. */
    private class BitmapSurface(width: Int, height: Int) : Surface() {
        private val buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        var posted: Bitmap? = null
        override fun isValid() = true
        override fun lockCanvas(dirty: Rect?) = Canvas(buffer)
        override fun unlockCanvasAndPost(canvas: Canvas) {
            posted = buffer.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    private fun onPage(block: (PageCore, ShadowWebView, FinWebView.JsInterface) -> Unit) {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val pageCore = (AppletStart.startBehindTheCheck("fa0001").host.getCurrentPage() as FullscreenPageView).pageCore
            val web = shadowOf(pageCore.pageWebView.platform)
            block(pageCore, web, web.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface)
        } finally {
            store.stop()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSameLayerCanvasIsInsertedOnItsSurfaceDrawnByThePageResizedOntoANewSurfaceAndRemoved() = onPage { pageCore, web, bridge ->
        val density = pageCore.resources.displayMetrics.density
        fun px(dp: Int) = (dp * density).toInt()
        val client = pageCore.embeddedManager.createWidgetClient("canvas", mapOf("data" to """{"canvasId":"s1","position":{"width":40,"height":30}}"""), Widget(1))!!
        val first = BitmapSurface(px(40), px(30))
        client.onSurfaceCreated(first)
        // The element hears that its canvas is in.
        AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains(EmbeddedManager.toWidgetId("s1")) }
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("insertCanvas:ok"))

        // The page's draw calls reach the widget's surface, in the page's logical pixels; arcTo rounds the blue shape's top right corner.
        web.call(bridge, "drawCanvas", """{"canvasId":"s1","actions":[{"method":"setFillStyle","data":["#ff0000"]},{"method":"fillRect","data":[0,0,20,30]},
            {"method":"setFillStyle","data":["#0000ff"]},{"method":"beginPath","data":[]},{"method":"moveTo","data":[20,0]},{"method":"arcTo","data":[40,0,40,30,10]},
            {"method":"lineTo","data":[40,30]},{"method":"lineTo","data":[20,30]},{"method":"closePath","data":[]},{"method":"fill","data":[]}]}""")
        assertEquals(Color.RED, first.posted!!.getPixel(px(10), px(15)))
        assertEquals(Color.BLUE, first.posted!!.getPixel(px(30), px(15)))
        assertEquals(Color.BLUE, first.posted!!.getPixel(px(35), px(4))) // inside the arc of radius 10 around (30, 10)
        assertEquals(Color.TRANSPARENT, first.posted!!.getPixel(px(39), px(1))) // the corner cut off

        // The element grows: the core tells the widget its new rect and gives it a surface of that size.
        client.onRectChanged(Rect(0, 0, 80, 60))
        client.onSurfaceDestroyed(first)
        val second = BitmapSurface(px(80), px(60))
        client.onSurfaceCreated(second)
        AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains(EmbeddedManager.toWidgetId("s1")) }
        web.call(bridge, "drawCanvas", """{"canvasId":"s1","actions":[{"method":"setFillStyle","data":["#00ff00"]},{"method":"fillRect","data":[40,30,40,30]}]}""")
        assertEquals(Color.GREEN, second.posted!!.getPixel(px(70), px(50)))

        // The element goes: its canvas is no longer drawn.
        client.onSurfaceDestroyed(second)
        client.onDestroy()
        assertEquals("drawCanvas:fail canvas s1 not found", web.call(bridge, "drawCanvas", """{"canvasId":"s1","actions":[]}""").getString("errMsg"))
    }

    @Test
    fun aGameCanvasRunsItsRenderTasksOnItsRenderLoopsThreadWhereARuntimeGetsTheCanvasBindings() = onPage { pageCore, _, _ ->
        val screen = pageCore.activity as FinAppHomeActivity
        val canvas = CanvasView(screen)
        screen.addContentView(canvas, ViewGroup.LayoutParams(120, 90))
        canvas.setCanvasId("game")
        val heard = LinkedBlockingQueue<String>()
        fun next() = heard.poll(10, TimeUnit.SECONDS)
        lateinit var runtime: V8
        // As the game's executor does: the runtime is made on the loop's thread once the surface is there, with the canvas's
        // bindings, and the task takes itself off; a second task hears the loop's events.
        canvas.addRenderTask(object : RenderTaskRegistry.RenderTask {
            override fun onThreadCreated() {}
            override fun onSurfaceCreated() {
                runtime = V8.createV8RuntimeForSyvonix(null, "")
                canvas.injectBindings(runtime)
                canvas.removeRenderTask(this)
            }
            override fun onSurfaceDestroyed() { heard += "removed task ran" }
            override fun onThreadDestroyed() { heard += "removed task ran" }
        })
        canvas.addRenderTask(object : RenderTaskRegistry.RenderTask {
            override fun onThreadCreated() { heard += "thread on ${Thread.currentThread().name}" }
            override fun onSurfaceCreated() { heard += "surface on ${Thread.currentThread().name}" }
            override fun onSurfaceDestroyed() { heard += "surface gone" }
            override fun onThreadDestroyed() { heard += "thread gone" }
        })
        val holder = Shadow.extract<ShadowSurfaceView>(canvas).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertEquals("thread on Rendering", next())
        assertEquals("surface on Rendering", next())
        assertTrue(runtime.contains("canvas") && runtime.contains("console"))
        val binding = canvas.getMyBinding()
        listOf("style", "id", "type", "width", "height", "clientWidth", "clientHeight").forEach { assertTrue(it, binding.contains(it)) }

        // The surface goes, then the view: the loop's thread ends.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertEquals("surface gone", next())
        (canvas.parent as ViewGroup).removeView(canvas)
        assertEquals("thread gone", next())
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aMapElementPublishesItsSurfaceUnderItsMapIdAndTheServiceHearsWhenItIsDestroyed() = onPage { pageCore, _, _ ->
        val manager = pageCore.embeddedManager
        assertNull(manager.createWidgetClient("no-such-element", emptyMap(), Widget(2)))
        val map = manager.createWidgetClient("map", mapOf("data" to """{"mapId":"m1"}"""), Widget(3))!!
        val surface = Surface(android.graphics.SurfaceTexture(0))
        map.onSurfaceCreated(surface)
        assertSame(surface, manager.findSurface(EmbeddedManager.keyForMapId("m1")))

        map.onDestroy()
        assertNull(manager.findSurface(EmbeddedManager.keyForMapId("m1")))
        val service = shadowOf(pageCore.host.appService!!.webView.platform)
        AppStart.idle(0) { service.lastEvaluatedJavascript.orEmpty().contains("onTongcengWidgetDestroy_m1") }
        assertTrue(service.lastEvaluatedJavascript, service.lastEvaluatedJavascript.contains("\"viewId\":\"m1\""))
    }

    @Test
    @Config(shadows = [AppletMediaTest.RecordingWebView::class])
    fun aVideoElementsWidgetTakesThePlayerServicesPlayerThePagePlaysAndIsRemoved() = onPage { pageCore, web, bridge ->
        val app = RuntimeEnvironment.getApplication()
        // Android hands the player service's binder to the runtime that binds it.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        val clip = Uri.fromFile(File(app.cacheDir, "river.mp4")).toString()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip), null), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val scripts = AppletMediaTest.RecordingWebView.scripts
        /** The page script's task [json] for its native views; the answer, as the page gets it. */
        fun task(json: String): String {
            val id = (++callbackId).toString()
            bridge.invokeHandler("invokeNativeViewTask", json, id)
            AppStart.idle(0) { scripts.any { it.contains("invokeCallbackHandler($id,") } }
            return scripts.first { it.contains("invokeCallbackHandler($id,") }
        }
        try {
            val client = pageCore.embeddedManager.createWidgetClient("video", mapOf("video-player-id" to "v9", "data" to """{"videoPlayerId":"v9"}"""), Widget(4))
                as VideoPlayerEmbeddedClient
            // The element asks the page for its player, drawn in the page's layer; the page's script inserts it so.
            AppStart.idle(0) { scripts.any { it.contains("insertVideoPlayer") && it.contains("sameLayer") } }
            assertTrue(task("""{"nativeViewId":"v9","type":"insert","data":{"src":"$clip","sameLayer":true}}""").contains("invokeNativeViewTask:ok"))
            client.onSurfaceCreated(BitmapSurface(8, 8))
            AppStart.idle(0) { client.videoPlayerOrNull != null }
            val context = PlayerServiceManager.getPlayerContext(pageCore.host.appId, pageCore.pageCoreId, "v9")!!
            assertSame(context, client.videoPlayerOrNull!!.playerContext)
            assertEquals("v9", client.getViewId())

            task("""{"nativeViewId":"v9","type":"play"}""")
            AppStart.idle(0) { context.videoPlayer.isPlaying }
            AppStart.idle(0) { scripts.any { it.contains("custom_event_onVideoEvent") && it.contains("onVideoPlay") && it.contains("\"v9\"") } }

            // The element goes: the service hears it, the page takes its player away.
            client.onDestroy()
            assertFalse(context.videoPlayer.isPlaying)
            val serviceView = shadowOf(pageCore.host.appService!!.webView.platform)
            AppStart.idle(0) { serviceView.lastEvaluatedJavascript.orEmpty().contains("onTongcengWidgetDestroy_v9") }
            assertTrue(task("""{"nativeViewId":"v9","type":"remove"}""").contains("invokeNativeViewTask:ok"))
            assertNull(PlayerServiceManager.getPlayerContext(pageCore.host.appId, pageCore.pageCoreId, "v9"))
        } finally {
            scripts.clear()
        }
    }

    /** The element's touch at ([x], [y]) dp, in the core's pixels. */
    private fun touch(density: Float, x: Float, y: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * density, y * density, 0)

    /** The touches that reach [view]. */
    private fun touchesOf(view: View) = mutableListOf<MotionEvent>().also { touches -> view.setOnTouchListener { _, e -> touches.add(MotionEvent.obtain(e)); true } }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withTheHostsMapSdkAMapElementsWidgetDrawsTheSdksMapOnItsSurfaceAndHandsItTheTouches() = onPage { pageCore, web, _ ->
        // The host's settings name its map SDK (the stand-in of stubs/java).
        FinAppEnv.finAppConfig.componentClassNames = mapOf("map" to MapLayout::class.java.name)
        try {
            val map = pageCore.embeddedManager.createWidgetClient("map", mapOf("data" to """{"mapId":"m2"}"""), Widget(5))!!
            val surface = BitmapSurface(20, 20)
            map.onSurfaceCreated(surface)
            // The SDK has inserted the map and the element hears it; once the screen draws the page, the map is on the surface.
            AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains(EmbeddedManager.toWidgetId("m2")) }
            pageCore.draw(Canvas(Bitmap.createBitmap(pageCore.width, pageCore.height, Bitmap.Config.ARGB_8888)))
            assertEquals(MapLayout.MAP_COLOR, surface.posted!!.getPixel(10, 10))

            val touches = touchesOf((pageCore.mapLayout!!.findViewWithTag<ViewGroup>("m2").getChildAt(0) as ViewGroup).getChildAt(0))
            assertTrue(map.onTouchEvent(touch(pageCore.resources.displayMetrics.density, 9f, 6f)))
            assertEquals(9f, touches.single().x, 0.01f)
        } finally {
            FinAppEnv.finAppConfig.componentClassNames = null
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCameraAndALivePlayerElementsWidgetsDrawTheirNativeViewsOnTheirSurfacesAndHandThemTheTouches() = onPage { pageCore, web, bridge ->
        LiveComponents.install(FinAppEnv.finAppConfig)
        val density = pageCore.resources.displayMetrics.density
        try {
            val position = """"position":{"left":0,"top":0,"width":20,"height":20}"""
            web.call(bridge, "invokeNativeViewTask", """{"nativeViewId":"c9","viewType":"camera","type":"insert","data":{$position}}""")
            val stream = "http://127.0.0.1:9/live/none.flv"
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream), null), ShadowMediaPlayer.MediaInfo(1_000, 0))
            web.call(bridge, "invokeLivePlayerTask", """{"nativeViewId":"lp9","type":"insert","data":{"src":"$stream",$position}}""")
            // The camera is the page's native view, the live player the host's live component's.
            for ((tag, view) in listOf("camera" to pageCore.nativeView("c9")!!, "live-player" to LivePlayerManager.getPlayerContext("lp9")!!.innerPlayer!!)) {
                view.setBackgroundColor(Color.GREEN) // the picture it shows
                val touches = touchesOf(view)
                val id = if (tag == "camera") "c9" else "lp9"
                val client = pageCore.embeddedManager.createWidgetClient(tag, mapOf("data" to """{"nativeViewId":"$id"}"""), Widget(6))!!
                val surface = BitmapSurface(8, 8)
                client.onSurfaceCreated(surface)
                assertEquals(tag, Color.GREEN, surface.posted!!.getPixel(4, 4))
                client.onTouchEvent(touch(density, 5f, 5f))
                AppStart.idle(0) { touches.isNotEmpty() }
                assertEquals(5f, touches.single().x, 0.01f)
            }
        } finally {
            web.call(bridge, "invokeLivePlayerTask", """{"nativeViewId":"lp9","type":"remove"}""")
            FinAppEnv.finAppConfig.componentClassNames = null
        }
    }
}
