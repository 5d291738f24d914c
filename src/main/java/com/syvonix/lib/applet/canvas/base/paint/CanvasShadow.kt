package com.syvonix.lib.applet.canvas.base.paint

/** A colour a canvas paints with: a fill or stroke style, or a shadow with its offset and blur. */
class CanvasShadow @JvmOverloads constructor(val color: Int, val offsetX: Float = 0f, val offsetY: Float = 0f, val blur: Float = 0f)
