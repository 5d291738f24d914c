package com.syvonix.lib.applet.externallib.bottomsheet

import android.os.Build
import android.view.WindowManager

/** How a window lays out around the display's cutout. */
object CutoutModeUtils {

    /** [mode] as WindowManager.LayoutParams' layoutInDisplayCutoutMode (1: short edges); before Android P there is none. */
    @JvmStatic
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) params.layoutInDisplayCutoutMode = mode
    }
}
