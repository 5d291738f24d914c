package com.games.yikegames

import android.graphics.BitmapFactory
import android.graphics.Color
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
import org.robolectric.annotation.GraphicsMode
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
