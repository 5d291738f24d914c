package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONArray

/** A fill or stroke style of a 2d canvas: a colour ("#rrggbb", "#rgb", or a colour's name). */
class Style private constructor(private val color: Int) {

    fun setFillStyle(context: Context, paint: MyPaint) {
        paint.fillColor = color
    }

    fun setStrokeStyle(context: Context, paint: MyPaint) {
        paint.strokeColor = color
    }

    /** A colour holds nothing to let go of. */
    fun recycle() {
    }

    companion object {
        /** The style the call's first argument gives. */
        fun create(owner: Canvas2DContext, data: JSONArray) = Style(ColorUtil.parseColor(data.optString(0)))
    }
}
