/*
 * Passes a font string straight to the context's setFont.
 */
package com.syvonix.lib.applet.canvas

object SetFontAction : (CanvasContext, String) -> Unit {
    override fun invoke(context: CanvasContext, font: String) {
        context.setFont(font)
    }
}
