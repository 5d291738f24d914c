package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.painter.Painter2D

/** The 2D context of a canvas that draws on a surface (a same-layer canvas): frames go to the surface when the element releases them. */
class WebCanvasContext2D(private val element: CanvasElement) : CanvasContext by Painter2D(element) {

    /** The canvas was resized: the frame drawn so far is posted, and the next one is drawn at the new size. */
    fun refresh() = element.release()
}
