/*
 * Gives the usable width and height, in pixels, of an activity's content area or of a host. A host
 * in float mode reports the size set in its float-window config. Otherwise the measured content
 * view is used, and a measurement of 0, as before the first layout, falls back to the full display
 * size.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.main.host.Host

fun getActivityContentHeight(activity: Activity): Int {
    // A missing content view is treated like a measured height of 0.
    var contentHeight = activity.findViewById<View>(android.R.id.content)?.measuredHeight ?: 0
    if (contentHeight == 0) {
        contentHeight = activity.resources.displayMetrics.heightPixels
    }
    return contentHeight
}

fun getActivityContentWidth(activity: Activity): Int {
    var contentWidth = activity.findViewById<View>(android.R.id.content)?.measuredWidth ?: 0
    if (contentWidth == 0) {
        contentWidth = activity.resources.displayMetrics.widthPixels
    }
    return contentWidth
}

fun getHostHeight(host: Host): Int {
    val floatWindowConfig = host.finAppConfig.uiConfig?.floatWindowConfig
    if (floatWindowConfig?.floatMode == true) {
        return floatWindowConfig.height
    }
    var height = host.contentView.measuredHeight
    if (height == 0) {
        height = host.activity.resources.displayMetrics.heightPixels
    }
    return height
}

fun getHostWidth(host: Host): Int {
    val floatWindowConfig = host.finAppConfig.uiConfig?.floatWindowConfig
    if (floatWindowConfig?.floatMode == true) {
        return floatWindowConfig.width
    }
    var width = host.contentView.measuredWidth
    if (width == 0) {
        width = host.activity.resources.displayMetrics.widthPixels
    }
    return width
}
