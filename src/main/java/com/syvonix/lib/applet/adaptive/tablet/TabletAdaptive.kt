package com.syvonix.lib.applet.adaptive.tablet

import android.view.Gravity
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * A tablet: when the host app asks for a float window (its UI config's floatWindowConfig), the
 * applet's screen is a window of that size in the middle of the wide screen, laid out again when the
 * screen's width changes (a split or a turn).
 */
open class TabletAdaptive(private val activity: FinAppHomeActivity) : MainAdaptive(activity) {

    override fun onStart() {
        super.onStart()
        getHooker2().addListener(this)
        layoutWindow()
    }

    override fun onScreenWidthChanged(newWidthDp: Int, oldWidthDp: Int) = layoutWindow()

    private fun layoutWindow() {
        if (!isFloatMode()) return
        val float = activity.getAppletRuntime().finAppConfig.uiConfig.floatWindowConfig!!
        activity.window.setLayout(float.width, float.height)
        activity.window.setGravity(Gravity.CENTER)
    }
}
