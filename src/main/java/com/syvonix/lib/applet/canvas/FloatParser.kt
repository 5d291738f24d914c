/*
 * Reads the first array entry as a Float, falling back to 0 when it is missing or not numeric.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import org.json.JSONArray

object FloatParser : (JSONArray) -> ParseResult<Float> {
    override operator fun invoke(array: JSONArray): ParseResult<Float> {
        return ParseResult.success(array.optDouble(0, 0.0).toFloat())
    }
}
