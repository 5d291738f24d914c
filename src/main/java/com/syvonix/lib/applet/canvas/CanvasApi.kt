/*
 * Serves a page's canvas calls by event name. Insert sizes a new canvas in the activity's canvas
 * registry, and every other event looks its canvasId up there first. Draw calls become context
 * calls through CanvasActions, or go whole to a 2d context. Image data is read straight from the
 * canvas's bitmap as base64 RGBA, and putImageData goes back through the same action table. Temp
 * files are written off the calling thread from a copy of the bitmap, so the callback is answered
 * from that thread; logical sizes become device pixels through px.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.Color
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.base.CanvasHost
import com.syvonix.lib.applet.canvas.context.CanvasActions
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.IsPngCheck
import com.syvonix.lib.applet.page.components.canvas._2d.TempImageWriter
import com.syvonix.lib.applet.page.components.canvas._2d.TempFileSuccess
import com.syvonix.lib.applet.page.components.canvas._2d.TempFileFailure
import com.syvonix.lib.applet.utils.AsyncContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

/**
 * A page's canvases: a canvas is inserted with its size (a bitmap of the activity's canvas
 * registry), its draw calls draw into the bitmap, and its pixels are read back as image data or
 * written to a temp file. Sizes and positions are in the page's logical pixels.
 */
class CanvasApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf(INSERT, REMOVE, DRAW, GET_IMAGE_DATA, PUT_IMAGE_DATA, TO_TEMP_FILE)

    /**
     * Read again on every access from CanvasRegistry for the host's activity, not cached in a
     * field.
     */
    private val registry get() = CanvasRegistry.getInstance(host.activity)

    private val density get() = host.activity.resources.displayMetrics.density

    /**
     * Insert answers success without looking anything up, draw needs only a CanvasElement, and all
     * other events need a CanvasHost, failing with "<event>:fail canvas <id> not found" otherwise.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val canvasId = param.optString("canvasId")
        if (event == INSERT) {
            // Size comes from a nested "position" object when present, else from the top level of
            // param; the defaults of 300 by 150 logical pixels give a 600 by 300 bitmap at density
            // 2.
            val position = param.optJSONObject("position") ?: param
            registry.createCanvasView(canvasId, px(position.optDouble("width", 300.0)), px(position.optDouble("height", 150.0)))
            callback.onSuccess(JSONObject())
            return
        }
        val element = registry.getCanvas(canvasId)
        // A draw on an id with no canvas is not answered here; it falls through to the CanvasHost
        // check below and fails as not found.
        if (event == DRAW && element != null) {
            // A same-layer canvas (on the X5 core's surface) is drawn too; its frame is posted after the actions.
            draw(element, param)
            callback.onSuccess(JSONObject())
            return
        }
        // Remove, image data and temp files work on the bitmap, so a CanvasElement that is not a
        // CanvasHost is reported as not found too.
        val canvas = element as? CanvasHost
        if (canvas == null) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail canvas $canvasId not found"))
            return
        }
        when (event) {
            REMOVE -> {
                registry.removeCanvas(canvas)
                callback.onSuccess(JSONObject())
            }
            GET_IMAGE_DATA -> {
                // The region's numbers go to createImageData as given; px is not applied here,
                // unlike in insert and toTempFile.
                val buffer = canvas.canvasContext.createImageData(param.optInt("x"), param.optInt("y"), param.optInt("width"), param.optInt("height"))
                val bitmap = buffer.bitmap
                // getPixels fills one ARGB int per pixel, row by row with a stride of the bitmap's
                // width.
                val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                // ImageData's order: red, green, blue, alpha bytes, row by row.
                val bytes = ByteArray(pixels.size * 4)
                // Each ARGB int is split into four bytes; 0x80FF0000, a half-alpha red, gives 255,
                // 0, 0, 128.
                pixels.forEachIndexed { i, p -> bytes[i * 4] = Color.red(p).toByte(); bytes[i * 4 + 1] = Color.green(p).toByte(); bytes[i * 4 + 2] = Color.blue(p).toByte(); bytes[i * 4 + 3] = Color.alpha(p).toByte() }
                // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
                callback.onSuccess(JSONObject().put("width", bitmap.width).put("height", bitmap.height).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
            }
            PUT_IMAGE_DATA -> {
                // Rebuilt into the shape the putImageData action parses: one object holding
                // imgData {width, height, data} plus x and y, which default to 0; the base64 data
                // is passed on as received.
                val image = JSONObject().put("imgData", JSONObject().put("width", param.optInt("width")).put("height", param.optInt("height")).put("data", param.optString("data")))
                    .put("x", param.optDouble("x", 0.0)).put("y", param.optDouble("y", 0.0))
                CanvasActions.apply(canvas.canvasContext, "putImageData", JSONArray().put(image))
                callback.onSuccess(JSONObject())
            }
            TO_TEMP_FILE -> toTempFile(canvas, param, callback)
        }
    }

    /** The call's actions in order; without "reserve" the canvas is cleared first. */
    private fun draw(canvas: CanvasElement, param: JSONObject) {
        val context = canvas.canvasContext
        val actions = param.optJSONArray("actions") ?: JSONArray()
        // drawImage's first argument is rewritten in place from a page path to a device file path
        // before either drawing route sees it, because imageArgs decodes it with
        // BitmapFactory.decodeFile.
        for (i in 0 until actions.length()) actions.optJSONObject(i)?.takeIf { it.optString("method") == "drawImage" }
            ?.optJSONArray("data")?.let { it.put(0, file(it.optString(0))) }
        // A 2d canvas keeps the calls as its steps and draws them itself.
        if (context is Canvas2DContext) return context.draw(actions, param.optBoolean("reserve"))
        // Without reserve the previous frame is wiped: a host's bitmap turns transparent and the
        // context's state and path are reset, so only this call's actions remain.
        if (!param.optBoolean("reserve")) {
            (canvas as? CanvasHost)?.bitmap?.eraseColor(Color.TRANSPARENT)
            context.reset()
            context.beginPath()
        }
        for (i in 0 until actions.length()) {
            val action = actions.optJSONObject(i) ?: continue
            // A method with no action is skipped silently because apply's false result is ignored;
            // a missing data array becomes an empty one.
            CanvasActions.apply(context, action.optString("method"), action.optJSONArray("data") ?: JSONArray())
        }
        // Called once, after every action, so a same-layer canvas gets one complete frame per
        // call.
        canvas.release()
    }

    private fun toTempFile(canvas: CanvasHost, param: JSONObject, callback: ICallback) {
        val bitmap = canvas.bitmap
        val x = px(param.optDouble("x", 0.0))
        val y = px(param.optDouble("y", 0.0))
        // A missing width or height runs to the bitmap's edge: on a 600-pixel-wide bitmap with x
        // of 50 logical at density 2, x is 100 and width is 500.
        val width = if (param.has("width")) px(param.optDouble("width")) else bitmap.width - x
        val height = if (param.has("height")) px(param.optDouble("height")) else bitmap.height - y
        // Any fileType other than "jpg" is written as png.
        val fileType = if (param.optString("fileType") == "jpg") "jpg" else "png"
        // Quality in 0..1 becomes a 0..100 percentage clamped to range, so 0.5 gives 50 and 1.5
        // gives 100.
        val quality = (param.optDouble("quality", 1.0) * 100).toInt().coerceIn(0, 100)
        val tempDir = File(AbsAppletDirProvider.convertFinFilePath(host.activity, host.getAppConfig(), "finfile://temp"))
        // The writer gets a copy of the bitmap, so draws that land on the canvas meanwhile do not
        // reach the image being encoded on the other thread; destWidth and destHeight default to
        // the cropped size.
        val write = TempImageWriter(bitmap.copy(bitmap.config!!, false), x, y, width, height,
            if (param.has("destWidth")) px(param.optDouble("destWidth")) else width, if (param.has("destHeight")) px(param.optDouble("destHeight")) else height,
            tempDir, fileType, IsPngCheck(fileType), quality)
        val done = TempFileSuccess { callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${it.name}")) }
        val failed = TempFileFailure { callback.onFail(JSONObject().put("errMsg", "$TO_TEMP_FILE:fail ${it.message}")) }
        // Runs on a new thread; runCatching turns any exception from the writer into the failure
        // callback, so either callback fires on that thread, not the caller's.
        thread { runCatching { write(AsyncContext()) }.fold(done, failed) }
    }

    private fun file(path: String) = AbsAppletDirProvider.convertFinFilePath(host.activity, host.getAppConfig(), path)

    /**
     * Truncates toward zero: 10.7 logical at density 2.5 is 26.75, so 26 pixels.
     */
    private fun px(logical: Double) = (logical * density).toInt()

    /**
     * The event names the page sends, all of which apis() lists.
     */
    companion object {
        const val INSERT = "insertCanvas"
        const val REMOVE = "removeCanvas"
        const val DRAW = "drawCanvas"
        const val GET_IMAGE_DATA = "canvasGetImageData"
        const val PUT_IMAGE_DATA = "canvasPutImageData"
        const val TO_TEMP_FILE = "canvasToTempFilePath"
    }
}
