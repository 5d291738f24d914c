package com.syvonix.lib.applet.canvas

import android.graphics.RectF
import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import org.json.JSONArray

// Reads x, y, width and height and turns them into left, top, right and bottom.
object RectParser : (JSONArray) -> ParseResult<RectF> {
    override operator fun invoke(array: JSONArray): ParseResult<RectF> {
        val x0 = array.optDouble(0, 0.0).toFloat()
        val y0 = array.optDouble(1, 0.0).toFloat()
        // Width and height are added to the origin, so [10, 20, 30, 40] gives left 10, top 20,
        // right 40, bottom 60.
        val x1 = x0 + array.optDouble(2, 0.0).toFloat()
        val y1 = y0 + array.optDouble(3, 0.0).toFloat()
        return ParseResult.success(RectF(x0, y0, x1, y1))
    }

}
