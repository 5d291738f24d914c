/*
 * Parses the first array entry as a color channel and passes the scaled value to setColor. For
 * example, 128 becomes about 0.502.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ArgParser
import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import org.json.JSONArray

class ColorChannelParser : ArgParser<Float> {
    override fun execute(context: CanvasContext, arg: Float) {
        context.setColor(arg)
    }

    // Scales a 0..255 channel value down to 0..1.
    override fun parse(array: JSONArray): ParseResult<Float> {
        // optDouble gives NaN when index 0 is missing or not numeric, so NaN reaches setColor.
        return ParseResult.success(array.optDouble(0).toFloat() / 255)
    }
}
