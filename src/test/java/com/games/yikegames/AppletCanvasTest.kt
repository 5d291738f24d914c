package com.games.yikegames

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import android.util.Base64
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.view.ViewGroup
import android.widget.Button
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** The applet runtime's canvas, embedded views, media, camera and pickers, called from a launched applet's page. */
@RunWith(RobolectricTestRunner::class)
class AppletCanvasTest {

    /** The first page of the store's applet, opened behind the licence check, and its bridge. */
    private class Page(val web: ShadowWebView, val bridge: FinWebView.JsInterface) {
        private var id = 100

        /** A call as the page's script makes it; the answer, once the page has it. */
        fun call(api: String, params: String, act: () -> Unit = {}): JSONObject {
            val callbackId = (++id).toString()
            bridge.invokeHandler(api, params, callbackId)
            AppStart.idle(0)
            act()
            AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler($callbackId,") }
            return JSONObject(web.lastEvaluatedJavascript.substringAfter("invokeCallbackHandler($callbackId,").substringBeforeLast(")").trim().trim('\'', '"').replace("\\\"", "\""))
        }
    }

    private fun <T> onPage(block: (Page) -> T): T = onPage { page, _ -> block(page) }

    private fun <T> onPage(block: (Page, com.syvonix.lib.applet.main.host.AppHost) -> T): T {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            val page = (host.getCurrentPage() as FullscreenPageView).pageCore.pageWebView.platform
            return block(Page(shadowOf(page), shadowOf(page).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface), host)
        } finally {
            store.stop()
        }
    }

    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** The open picker's wheels turned to the given rows, then its confirm (or cancel) button. */
    private fun pick(vararg rows: Int, confirm: Boolean = true) {
        val content = ShadowDialog.getLatestDialog().window!!.decorView
        content.all(WheelView::class.java).forEachIndexed { i, wheel -> if (i < rows.size) wheel.setSelectedPosition(rows[i]) }
        content.all(Button::class.java).first { it.text == content.context.getString(if (confirm) android.R.string.ok else android.R.string.cancel) }.performClick()
    }

    @Test
    fun theDateTimeRegionAndMultiColumnPickersOpenOverThePageAndAnswerTheChoice() = onPage { page ->
        // Date: the days follow the chosen month (2024 is a leap year: 29 days in February), within the range.
        assertEquals("2024-02-29", page.call("showDatePickerView", """{"mode":"date","current":"2024-01-31","range":{"start":"2023-06-15","end":"2025-12-31"}}""") { pick(1, 1, 40) }.getString("value"))
        assertEquals("2023-06", page.call("showDatePickerView", """{"mode":"date","fields":"month","current":"2024-05","range":{"start":"2023-06-15","end":"2025-12-31"}}""") { pick(0, 0) }.getString("value"))
        // Time: the minutes of the first hour start at the range's start.
        assertEquals("09:30", page.call("showDatePickerView", """{"mode":"time","current":"12:00","range":{"start":"09:30","end":"18:00"}}""") { pick(0, 0) }.getString("value"))
        // Region: the cities and districts follow the chosen province.
        assertEquals("[\"浙江省\",\"宁波市\",\"江北区\"]", page.call("showRegionPickerView", """{"current":["广东省","深圳市","南山区"]}""") { pick(2, 1, 1) }.getJSONArray("value").toString())
        // Multi-column: each column's chosen index; a cancel answers the call as failed.
        assertEquals("[1,2]", page.call("showMultiPickerView", """{"array":[["a","b"],["x","y","z"]],"current":[0,1]}""") { pick(1, 2) }.getJSONArray("current").toString())
        assertEquals("showPickerView:fail", page.call("showPickerView", """{"array":["a","b"],"current":1}""") { pick(confirm = false) }.getString("errMsg"))
    }

    /** The canvas's pixel at (x, y) from a canvasGetImageData answer (RGBA bytes, row by row). */
    private fun JSONObject.pixel(x: Int, y: Int): Int {
        val bytes = Base64.decode(getString("data"), Base64.NO_WRAP)
        val i = (y * getInt("width") + x) * 4
        return Color.argb(bytes[i + 3].toInt() and 0xff, bytes[i].toInt() and 0xff, bytes[i + 1].toInt() and 0xff, bytes[i + 2].toInt() and 0xff)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPagesDrawCallsDrawIntoTheCanvasBitmapAndItsPixelsComeBackAsImageDataAndATempFile() = onPage { page, host ->
        page.call("insertCanvas", """{"canvasId":"c1","position":{"width":40,"height":30}}""")
        page.call("drawCanvas", """{"canvasId":"c1","actions":[
            {"method":"setFillStyle","data":["#ff0000"]},{"method":"fillRect","data":[0,0,20,30]},
            {"method":"setFillStyle","data":["#0000ff"]},{"method":"beginPath","data":[]},{"method":"arc","data":[30,15,5,0,6.283185307179586,false]},{"method":"fill","data":[]},
            {"method":"save","data":[]},{"method":"translate","data":[20,0]},{"method":"setStrokeStyle","data":["#00ff00"]},{"method":"setLineWidth","data":[2]},
            {"method":"strokeRect","data":[14,24,4,4]},{"method":"restore","data":[]}]}""")
        val image = page.call("canvasGetImageData", """{"canvasId":"c1","x":0,"y":0,"width":40,"height":30}""")
        assertEquals(Color.RED, image.pixel(5, 5))
        assertEquals(Color.BLUE, image.pixel(30, 15))
        assertEquals(Color.GREEN, image.pixel(34, 24)) // the stroke, moved by the translate
        assertEquals(Color.TRANSPARENT, image.pixel(30, 2))

        // The temp file holds the same picture; drawn back scaled into a cleared canvas, its red half fills the canvas's left.
        val path = page.call("canvasToTempFilePath", """{"canvasId":"c1","fileType":"png"}""").getString("tempFilePath")
        val file = AbsAppletDirProvider.convertFinFilePath(host.activity, host.getAppConfig(), path)
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(file).getPixel(30, 15))
        page.call("drawCanvas", """{"canvasId":"c1","actions":[{"method":"scale","data":[2,2]},{"method":"drawImage","data":["$path",0,0,40,30]},
            {"method":"setFillStyle","data":["#000000"]},{"method":"setFont","data":["12px sans-serif"]},{"method":"fillText","data":["W",10,12]}]}""")
        val redrawn = page.call("canvasGetImageData", """{"canvasId":"c1","x":0,"y":0,"width":40,"height":30}""")
        assertEquals(Color.RED, redrawn.pixel(38, 28))
        assertTrue((0 until 40).any { x -> (0 until 30).any { y -> redrawn.pixel(x, y) == Color.BLACK } }) // the text
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDrawCallStartsFromTheBaseCanvasATransformIsTheMatrixGivenAndImageDataReadsARegionToTheCanvasEdge() = onPage { page ->
        page.call("insertCanvas", """{"canvasId":"c3","position":{"width":40,"height":30}}""")
        // A save left open with a translate: the next call without "reserve" draws at the canvas's origin.
        page.call("drawCanvas", """{"canvasId":"c3","actions":[{"method":"save","data":[]},{"method":"translate","data":[20,0]}]}""")
        page.call("drawCanvas", """{"canvasId":"c3","actions":[{"method":"setFillStyle","data":["#ff0000"]},{"method":"fillRect","data":[0,0,10,10]}]}""")
        assertEquals(Color.RED, page.call("canvasGetImageData", """{"canvasId":"c3","x":0,"y":0,"width":40,"height":30}""").pixel(5, 5))
        // transform(a, b, c, d, e, f) maps (x, y) to (a x + c y + e, b x + d y + f): here a quarter turn moved 20 right.
        page.call("drawCanvas", """{"canvasId":"c3","actions":[{"method":"transform","data":[0,1,-1,0,20,0]},{"method":"setFillStyle","data":["#0000ff"]},{"method":"fillRect","data":[0,0,10,10]}]}""")
        // A region from x 30 asked 40 wide is the 10 columns left of the edge.
        val right = page.call("canvasGetImageData", """{"canvasId":"c3","x":30,"y":0,"width":40,"height":30}""")
        assertEquals(10, right.getInt("width"))
        val all = page.call("canvasGetImageData", """{"canvasId":"c3","x":0,"y":0,"width":40,"height":30}""")
        assertEquals(listOf(Color.BLUE, Color.TRANSPARENT), listOf(all.pixel(15, 5), all.pixel(5, 5)))
        // setTransform takes the same matrix in place of the current one.
        page.call("drawCanvas", """{"canvasId":"c3","actions":[{"method":"setTransform","data":[0,1,-1,0,20,0]},{"method":"setFillStyle","data":["#00ff00"]},{"method":"fillRect","data":[0,0,10,10]}]}""")
        assertEquals(Color.GREEN, page.call("canvasGetImageData", """{"canvasId":"c3","x":0,"y":0,"width":40,"height":30}""").pixel(15, 5))
    }

    /** The device's side of a SurfaceView: a surface of the view's size over a bitmap; the test reads the frames the view posts. */
    @Implements(SurfaceView::class)
    class BitmapSurfaceView : ShadowSurfaceView() {
        @RealObject
        private lateinit var view: SurfaceView
        private val callbacks = mutableListOf<SurfaceHolder.Callback>()
        private var buffer: Bitmap? = null
        var posted: Bitmap? = null
        private val validSurface = object : Surface() {
            override fun isValid() = true
        }
        private val holder = object : SurfaceHolder {
            override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
            override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
            override fun isCreating() = false
            override fun setType(type: Int) {}
            override fun setFixedSize(width: Int, height: Int) {}
            override fun setSizeFromLayout() {}
            override fun setFormat(format: Int) {}
            override fun setKeepScreenOn(screenOn: Boolean) {}
            override fun lockCanvas(): Canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { buffer = it })
            override fun lockCanvas(dirty: Rect?) = lockCanvas()
            // As on a device, layers the frame left unrestored are dropped: the posted picture is the bitmap's.
            override fun unlockCanvasAndPost(canvas: Canvas) { posted = buffer!!.copy(Bitmap.Config.ARGB_8888, false) }
            override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
            override fun getSurface() = validSurface
        }

        @Implementation
        public override fun getHolder(): SurfaceHolder = holder

        /** The device's surface is (again) there, at the view's size. */
        fun changed() = callbacks.toList().forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [BitmapSurfaceView::class])
    fun aPagesOnScreen2dCanvasKeepsItsDrawCallsAsStepsAndDrawsThemAgainWhenItsSurfaceComesBack() = onPage { page, host ->
        page.call("invokeNativeViewTask", """{"nativeViewId":"n1","viewType":"canvas","type":"insert","data":{"canvasId":"c2","position":{"left":0,"top":0,"width":40,"height":30}}}""")
        val view = (host.getCurrentPage() as FullscreenPageView).pageCore.all(OnscreenCanvas2D::class.java).single()
        val surface = Shadow.extract<BitmapSurfaceView>(view)
        surface.changed()
        val density = view.resources.displayMetrics.density
        fun pixel(x: Int, y: Int) = surface.posted!!.getPixel((x * density).toInt(), (y * density).toInt())
        assertEquals(Color.WHITE, pixel(5, 5)) // an empty frame

        // Fill and stroke styles, a line width and a translate, in the page's logical pixels; a path's calls fill with the step's fill style.
        page.call("drawCanvas", """{"canvasId":"c2","actions":[{"method":"fillStyle","data":["#ff0000"]},{"method":"fillRect","data":[0,0,20,30]},
            {"method":"strokeStyle","data":["#0000ff"]},{"method":"lineWidth","data":[4]},{"method":"translate","data":[20,0]},{"method":"strokeRect","data":[5,5,10,10]},
            {"method":"noSuchCall","data":[]},{"method":"beginPath","data":[]},{"method":"arc","data":[15,25,4,0,6.283185307179586,false]},{"method":"fill","data":[]}]}""")
        fun picture() = listOf(pixel(5, 5), pixel(25, 10), pixel(30, 10), pixel(35, 25))
        assertEquals(listOf(Color.RED, Color.BLUE, Color.WHITE, Color.RED), picture())
        // The surface comes back: the canvas draws its steps again on it.
        surface.posted = null
        surface.changed()
        assertEquals(listOf(Color.RED, Color.BLUE, Color.WHITE, Color.RED), picture())

        // A call without "reserve" takes the place of the steps kept; a transform's translation is in logical pixels too.
        page.call("drawCanvas", """{"canvasId":"c2","actions":[{"method":"fillStyle","data":["#00ff00"]},{"method":"transform","data":[1,0,0,1,20,0]},{"method":"fillRect","data":[0,0,20,30]}]}""")
        assertEquals(listOf(Color.WHITE, Color.GREEN, Color.GREEN, Color.GREEN), picture())

        page.call("invokeNativeViewTask", """{"nativeViewId":"n1","type":"remove"}""")
        assertEquals("drawCanvas:fail canvas c2 not found", page.call("drawCanvas", """{"canvasId":"c2","actions":[]}""").getString("errMsg"))
    }

    @Test
    fun coverViewsAreInsertedOverThePageMovedTappedAndRemovedAsThePageCalls() = onPage { page, host ->
        val covers = (host.getCurrentPage() as FullscreenPageView).coverContainer()
        page.call("insertCoverView", """{"viewId":1,"parentId":0,"position":{"left":10,"top":20,"width":100,"height":50},"style":{"bgColor":"#ff0000","opacity":0.5}}""")
        page.call("insertScrollView", """{"viewId":2,"parentId":1,"position":{"left":5,"top":5,"width":30,"height":30}}""")
        val cover = covers.getChildAt(0) as FrameLayout
        (cover.layoutParams as FrameLayout.LayoutParams).run { assertEquals(listOf(10, 20, 100, 50), listOf(leftMargin, topMargin, width, height)) }
        assertEquals(0.5f, cover.alpha)
        assertTrue(cover.getChildAt(0) is ScrollView) // the scrolling cover, inside its parent

        page.call("updateCoverView", """{"viewId":1,"position":{"left":40,"top":60,"width":80,"height":30}}""")
        (cover.layoutParams as FrameLayout.LayoutParams).run { assertEquals(listOf(40, 60, 80, 30), listOf(leftMargin, topMargin, width, height)) }

        // A tap on the cover reaches the service with the cover's id.
        val service = shadowOf(host.appService!!.webView.platform)
        val time = SystemClock.uptimeMillis()
        cover.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 60f, 2f, 0))
        cover.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 61f, 2f, 0))
        AppStart.idle(0) { service.lastEvaluatedJavascript.orEmpty().contains("onCoverViewTap") }
        assertTrue(service.lastEvaluatedJavascript, service.lastEvaluatedJavascript.contains("\"viewId\":1"))

        page.call("removeCoverView", """{"viewId":1}""")
        assertEquals(0, covers.childCount)
        assertEquals("updateScrollView:fail", page.call("updateScrollView", """{"viewId":2}""").getString("errMsg")) // went with its parent
    }
}
