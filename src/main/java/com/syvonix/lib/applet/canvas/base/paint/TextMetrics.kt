package com.syvonix.lib.applet.canvas.base.paint

/** The measure of a text in the current font. */
class TextMetrics(val width: Float)
