/*
 * Parses putImageData arguments from the JSON object at index 0 and copies its Base64 pixel data
 * into a new bitmap wrapped in BitmapBuffer. parse builds the PutImageArgs that execute later
 * forwards to putImageData, with x and y truncated to Int.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap
import android.util.Base64
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.context.CanvasActions.ArgParser
import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import com.syvonix.lib.applet.canvas.context.CanvasActions.PutImageArgs
import com.syvonix.lib.applet.modules.ext.orIfNaN
import org.json.JSONArray
import java.nio.ByteBuffer

class ImageDataParser : ArgParser<PutImageArgs> {
    override fun parse(array: JSONArray): ParseResult<PutImageArgs> {
        val jsonObject = array.optJSONObject(0)
        // getJSONObject, getInt and getString throw JSONException if imgData or its width, height
        // or data field is missing. getDouble likewise requires x and y.
        val imgData = jsonObject.getJSONObject("imgData")
        val imgDataWidth = imgData.getInt("width")
        val imgDataHeight = imgData.getInt("height")
        val data = imgData.getString("data")
        val x = orIfNaN(jsonObject.getDouble("x"), 0.0).toFloat()
        val y = orIfNaN(jsonObject.getDouble("y"), 0.0).toFloat()
        // The dirty region defaults to the whole image, starting at 0,0 and spanning the image's
        // width and height.
        val dirtyX = jsonObject.optInt("dirtyX", 0)
        val dirtyY = jsonObject.optInt("dirtyY", 0)
        val dirtyWidth = jsonObject.optInt("dirtyWidth", imgDataWidth)
        val dirtyHeight = jsonObject.optInt("dirtyHeight", imgDataHeight)

        // The pixel data arrives as Base64-encoded ARGB_8888 bytes.
        val byteArray = Base64.decode(data, Base64.NO_WRAP)
        // Each pixel takes four bytes, so a 10 by 5 image needs at least 200 bytes. Long math
        // keeps the product from overflowing Int. A non-positive size or short data gives an empty
        // result, and no bitmap is built.
        if (imgDataWidth <= 0 || imgDataHeight <= 0 ||
            byteArray.size.toLong() < imgDataWidth.toLong() * imgDataHeight.toLong() * 4L
        ) {
            return ParseResult.empty()
        }
        val bmp = Bitmap.createBitmap(imgDataWidth, imgDataHeight, Bitmap.Config.ARGB_8888)
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray))
        val buffer = BitmapBuffer(bmp)
        return ParseResult.success(PutImageArgs(buffer, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight))
    }

    override fun execute(context: CanvasContext, arg: PutImageArgs) = with(context) {
        putImageData(
            arg.buffer,
            arg.x.toInt(),
            arg.y.toInt(),
            arg.dirtyX,
            arg.dirtyY,
            arg.dirtyWidth,
            arg.dirtyHeight
        )
    }
}
