/*
 * Strokes the text carried by TextArgs at its x and y position on the context.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.TextArgs

object StrokeTextAction : (CanvasContext, TextArgs) -> Unit {
    override fun invoke(context: CanvasContext, arg: TextArgs) {
        context.strokeText(arg.text, arg.x, arg.y)
    }
}
