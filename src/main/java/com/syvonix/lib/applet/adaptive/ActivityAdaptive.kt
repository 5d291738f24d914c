/*
 * Tracks an activity's orientation, uiMode and smallestScreenWidthDp, and turns configuration
 * changes into per-property callbacks that subclasses override. The three fields start from the
 * activity's configuration at construction. onConfigurationChanged compares each incoming value
 * with the stored one, calls the matching hook with the new and old values, and then stores the
 * new value. The hooker fragment is looked up or created only when getHooker2 is first called. The
 * lifecycle hooks have empty bodies here and are called by AdaptiveManager.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity

open class ActivityAdaptive(private val activity: FragmentActivity) : ActivityHookerFragment.ConfigurationListener {

    companion object

    /**
     * Lazy, so the fragment lookup or add transaction happens only on the first getHooker2 call,
     * not at construction.
     */
    private val hookerDelegate = lazy { ActivityHookerFragment.getOrCreate(activity) }

    private var orientation = activity.resources.configuration.orientation
    private var uiMode = activity.resources.configuration.uiMode
    private var screenWidthDp = activity.resources.configuration.smallestScreenWidthDp

    open fun onStart() {}

    open fun onRelease() {}

    open fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {}

    open fun onActivityCreated(savedInstanceState: Bundle?) {}

    /**
     * 这里监测的是 smallestScreenWidthDp
     */
    open fun onScreenWidthChanged(newWidthDp: Int, oldWidthDp: Int) {}

    open fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {}

    /**
     * Each property is checked on its own, so one change can fire up to three hooks, in the order
     * orientation, uiMode, width. Each hook runs before its field updates, so getOrientation
     * inside onOrientationChanged still returns the old value. Example: rotating from portrait (1)
     * to landscape (2) calls onOrientationChanged(2, 1).
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            onOrientationChanged(newOrientation, this.orientation)
            this.orientation = newOrientation
        }
        val newUiMode = newConfig.uiMode
        if (newUiMode != uiMode) {
            onUiModeChanged(newUiMode, this.uiMode)
            this.uiMode = newUiMode
        }

        val newScreenWidthDp = newConfig.smallestScreenWidthDp

        if (newScreenWidthDp != this.screenWidthDp) {
            onScreenWidthChanged(newScreenWidthDp, this.screenWidthDp)
            this.screenWidthDp = newScreenWidthDp
        }
    }

    fun getOrientation() = orientation

    fun getUiMode() = uiMode

    fun getActivity() = activity

    fun getDecorView(): View {
        val window = activity.window
        return window.decorView
    }

    fun getHooker2() = hookerDelegate.value

    /**
     * Returns true only for a FinAppHomeActivity whose runtime config has
     * floatWindowConfig.floatMode equal to true. A null uiConfig or floatWindowConfig gives false.
     */
    fun isFloatMode(): Boolean {
        val activity = getActivity()
        if (activity is FinAppHomeActivity) {
            val uiConfig = activity.getAppletRuntime().finAppConfig.uiConfig
            val isFloat = uiConfig?.floatWindowConfig?.floatMode == true
            if (isFloat)
                return true
        }
        return false
    }

}
