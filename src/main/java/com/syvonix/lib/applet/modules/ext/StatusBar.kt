package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.graphics.Color

/** Draws the screen's content under a transparent status bar; the bars' icons take the given colours' contrast. */
@Suppress("DEPRECATION")
fun setStatusBarTransparent(activity: Activity, statusBarColor: Int?, navigationBarColor: Int?) {
    val window = activity.window ?: return
    window.statusBarColor = Color.TRANSPARENT
    navigationBarColor?.let { window.navigationBarColor = it }
    val lightIcons = statusBarColor == null || Color.luminance(statusBarColor) > 0.5f
    window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        (if (lightIcons) 0 else android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
}
