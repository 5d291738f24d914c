/*
 * Draws the image held in DrawImageArgs, forwarding its eight values to drawImage in the order sx,
 * sy, sw, sh, dx, dy, dw, dh.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.context.CanvasActions.DrawImageArgs

object DrawImageAction : (CanvasContext, DrawImageArgs) -> Unit {
    override fun invoke(context: CanvasContext, arg: DrawImageArgs) {
        // Nothing is drawn when no image was resolved.
        arg.image?.let {
            context.drawImage(it, arg.sx, arg.sy, arg.sw, arg.sh, arg.dx, arg.dy, arg.dw, arg.dh)
        }
    }
}
