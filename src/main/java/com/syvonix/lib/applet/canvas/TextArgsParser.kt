/*
 * Builds TextArgs from the text at index 0 and x and y at indexes 1 and 2, and never returns an
 * empty result. Missing coordinates come out of optDouble as NaN and pass through orZero. The text
 * passes through nullToEmpty.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import com.syvonix.lib.applet.canvas.context.CanvasActions.TextArgs
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import org.json.JSONArray

object TextArgsParser : (JSONArray) -> ParseResult<TextArgs> {
    override operator fun invoke(array: JSONArray): ParseResult<TextArgs> {
        return ParseResult.success(
            TextArgs(
                array.optString(0).nullToEmpty(),
                orZero(array.optDouble(1).toFloat()),
                orZero(array.optDouble(2).toFloat()),
            )
        )
    }

}
