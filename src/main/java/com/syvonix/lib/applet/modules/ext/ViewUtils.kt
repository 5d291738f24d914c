package com.syvonix.lib.applet.modules.ext

import android.graphics.Point
import android.view.View

object ViewUtils {

    /** Where [view] is within its ancestor of id [ancestorId] (its window when it has none such). */
    @JvmStatic
    fun getLocationIn(view: View, ancestorId: Int): Point {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val ancestor = view.rootView.findViewById<View>(ancestorId) ?: return Point(at[0], at[1])
        val base = IntArray(2).also { ancestor.getLocationInWindow(it) }
        return Point(at[0] - base[0], at[1] - base[1])
    }
}
