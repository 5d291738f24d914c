package com.games.yikegames

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    private fun <T> onPage(block: (Page) -> T): T {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val page = (AppletStart.startBehindTheCheck("fa0001").host.getCurrentPage() as FullscreenPageView).pageCore.pageWebView.innerView
            return block(Page(shadowOf(page), shadowOf(page).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface))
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
}
