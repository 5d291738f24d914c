package com.syvonix.lib.applet.page.embedded.widget.hole

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Hole rendering: a native view drawn beneath a page's web view, seen through the page where it
 * is transparent. A view asks for it by its tag ([HOLE_TAG]).
 */
object ViewHoleUtils {

    const val HOLE_TAG = "fin_hole_view"

    fun isHoleView(view: View): Boolean = view.tag == HOLE_TAG

    /** The views in [group] and below it that are of [cls] (a class or an interface). */
    fun findViewsByClass(group: ViewGroup, cls: Class<*>): List<View> = (0 until group.childCount).flatMap {
        val child = group.getChildAt(it)
        listOfNotNull(child.takeIf(cls::isInstance)) + ((child as? ViewGroup)?.let { findViewsByClass(it, cls) } ?: emptyList())
    }

    /** Where [view] is on the screen. */
    fun getViewRect(view: View): Rect {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
