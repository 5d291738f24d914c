package com.syvonix.lib.applet.utils

import android.graphics.Color

/** Colours as applets' configs write them: "#rrggbb", "#aarrggbb", "#rgb" or a colour name. */
object ColorUtil {

    /** The colour of [color], opaque white when it is empty. */
    @JvmStatic
    fun parseRGB(color: String?): Int = if (color.isNullOrBlank()) Color.WHITE else parseColor(color)

    /** The colour of [color] ("#rgb" is widened to "#rrggbb"), black when it is empty. */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val c = color?.trim().orEmpty()
        if (c.isEmpty()) return Color.BLACK
        val full = if (c.length == 4 && c.startsWith("#")) "#" + c.drop(1).map { "$it$it" }.joinToString("") else c
        return Color.parseColor(full)
    }
}
