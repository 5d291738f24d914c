/*
 * Creates ArgParser objects for operations that take no arguments. parse ignores the JSON array
 * and always succeeds with Unit, while execute runs the stored action on the context. Each invoke
 * returns a new object.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.ArgParser
import com.syvonix.lib.applet.canvas.context.CanvasActions.ParseResult
import org.json.JSONArray

class UnitOpFactory(private val action: CanvasContext.(Unit) -> Unit) : () -> ArgParser<Unit> {
    override fun invoke(): ArgParser<Unit> = object : ArgParser<Unit> {
        override fun execute(context: CanvasContext, arg: Unit) {
            context.action(arg)
        }

        override fun parse(array: JSONArray): ParseResult<Unit> {
            return ParseResult.success(Unit)
        }
    }

}
