package com.games.yikegames.base

import android.os.Build
import android.view.View

/**
 * Posted to the decor view by BaseMiniActivity.getNotchParams: once the window is attached it
 * reports whether the screen has a display cutout, and calls displayCutout when it has.
 */
class NotchParamsRunnable(
    private val decorView: View,
    private val callBack: BaseMiniActivity.CallBackCutout
) : Runnable {
    override fun run() {
        val isCutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                decorView.rootWindowInsets?.displayCutout != null
        callBack.isDisPlayCutout(isCutout)
        if (isCutout) callBack.displayCutout()
    }
}
