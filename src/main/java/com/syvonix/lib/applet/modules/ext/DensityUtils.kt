/*
 * Converts between dp, px and sp using the display metrics of a context; the View overloads pass
 * the view's context on.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

fun dpToPx(context: Context, dp: Int): Int {
    // The product is truncated, not rounded: 10 dp at density 2.75 is 27.5, which becomes 27 px.
    return (dp * context.resources.displayMetrics.density).toInt()
}

fun pxToDp(context: Context, px: Int): Float {
    return (px / context.resources.displayMetrics.density)
}

fun dpToPx(context: Context, dp: Float): Int {
    return (dp * context.resources.displayMetrics.density).toInt()
}

fun pxToDp(view: View, px: Int): Float {
    return pxToDp(view.context, px)
}

fun dpToPx(view: View, dp: Int): Int {
    return dpToPx(view.context, dp)
}

fun dpToPx(view: View, dp: Float): Int {
    return dpToPx(view.context, dp)
}

fun pxToSp(context: Context, pxValue: Int): Float {
    // Uses scaledDensity, which includes the user's font scale, unlike the density used for dp.
    return (pxValue / context.resources.displayMetrics.scaledDensity)
}

val Context.density: Float get() = resources.displayMetrics.density
