/*
 * Remembers the orientation taken from the context's configuration at construction. It calls the
 * listener only when a configuration change carries a different orientation.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/** A layout that tells its listener when the screen's orientation changes. */
class OrientationListenLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OrientationChangeListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OrientationChangeListener? = null
    private var orientation = context.resources.configuration.orientation

    fun setOnOrientationChangedListener(listener: OrientationChangeListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other configuration changes are ignored. The stored value is updated before the
        // callback, so the listener and any later comparison both see the new orientation.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }
}
