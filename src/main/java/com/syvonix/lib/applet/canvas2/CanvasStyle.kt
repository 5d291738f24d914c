package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.canvas2.binding.Bindable
import com.syvonix.lib.applet.canvas.canvas2.binding.annotation.Bind
import com.syvonix.lib.applet.canvas.style.StyleProvider

// The change callback is accepted but not stored by this class.
class CanvasStyle(onStyleChange: (style: CanvasStyle, key: String) -> Unit) : StyleProvider, Bindable {
    /**
     * Both sizes start as empty strings, and the private setters give code outside this class
     * read-only access.
     */
    @field:Bind(binding = true)
    override var width: String = ""
        private set

    @field:Bind(binding = true)
    override var height: String = ""
        private set

    companion object
}
