/*
 * Parses two numbers into a Point2. An array with fewer than two entries gives an empty result,
 * and non-numeric entries fall back to 0.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import com.syvonix.lib.applet.canvas.context.CanvasActions.Point2
import org.json.JSONArray

object PointArgsParser : (JSONArray) -> ParseResult<Point2> {
    override operator fun invoke(array: JSONArray): ParseResult<Point2> {
        if (array.length() < 2) {
            return ParseResult.empty()
        }

        return ParseResult.success(Point2(array.optDouble(0, 0.0).toFloat(), array.optDouble(1, 0.0).toFloat()))
    }

}
