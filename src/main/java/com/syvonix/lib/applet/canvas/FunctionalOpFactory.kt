/*
 * Builds ArgParser objects from two functions. The parser turns a JSON array into a ParseResult,
 * and the action then runs that value as an extension on CanvasContext. Each createAction call
 * returns a new object, and whatever the action returns is discarded.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ActionFactory
import com.syvonix.lib.applet.canvas.context.CanvasActions.ArgParser
import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import org.json.JSONArray

class FunctionalOpFactory<T>(private val parser: (JSONArray) -> ParseResult<T>, private val action: CanvasContext.(T) -> Any?) : ActionFactory {
    override fun createAction(): ArgParser<*> = object : ArgParser<T> {
        override fun execute(context: CanvasContext, arg: T) {
            context.action(arg)
        }

        override fun parse(array: JSONArray): ParseResult<T> {
            return parser(array)
        }
    }

}
