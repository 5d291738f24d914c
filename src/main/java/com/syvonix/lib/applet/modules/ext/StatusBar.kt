package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.graphics.Color

/** The form callers use with the activity as an argument: ActivityUi.kt's [Activity.setStatusBarTransparent]. */
fun setStatusBarTransparent(activity: Activity, statusBarColor: Int?, navigationBarColor: Int?) =
    activity.setStatusBarTransparent(statusBarColor, navigationBarColor)

/** Draws the window's content under a transparent status bar; the bars' icons take the given colours' contrast. */
@Suppress("DEPRECATION")
fun android.view.Window.setStatusBarTransparent(statusBarColor: Int?, navigationBarColor: Int?) {
    this.statusBarColor = Color.TRANSPARENT
    navigationBarColor?.let { this.navigationBarColor = it }
    val lightIcons = statusBarColor == null || Color.luminance(statusBarColor) < 0.5f
    decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        (if (lightIcons) 0 else android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
}

/** Full screen by the system UI flags: the bars hidden (a floating window keeps its navigation bar), coming back on a swipe. */
@Suppress("DEPRECATION")
fun android.view.Window.fullScreenOnBySystemUiFlags(statusBarColor: Int?, navigationBarColor: Int?, isFloat: Boolean = false) {
    statusBarColor?.let { this.statusBarColor = it }
    navigationBarColor?.let { this.navigationBarColor = it }
    val hideNavigation = if (isFloat) 0 else
        android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or hideNavigation
}
