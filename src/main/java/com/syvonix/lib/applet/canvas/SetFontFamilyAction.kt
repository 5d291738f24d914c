/*
 * Passes a font family string straight to the context's setFontFamily.
 */
package com.syvonix.lib.applet.canvas

object SetFontFamilyAction : (CanvasContext, String) -> Unit {
    override fun invoke(context: CanvasContext, family: String) {
        context.setFontFamily(family)
    }
}
