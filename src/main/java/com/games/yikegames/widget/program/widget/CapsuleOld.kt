/*
 * A LinearLayout that shows menu and close icons, passes their taps to host callbacks, and then
 * reports each tap to Sensors analytics. It has no close-only mode. Its look changes only through
 * setThemeMode, which swaps both icons and the container background color. init applies no theme,
 * so the inflated layout's look stays until setThemeMode is first called.
 */
package com.games.yikegames.widget.program.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.games.yikegames.R
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

import app.ui.CapsuleTheme

import app.binding.CapsuleOldBinding

class CapsuleOld @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet
) : LinearLayout(ctx, attrs) {

    private val binding by lazy {
        CapsuleOldBinding.inflate(LayoutInflater.from(ctx), this, true)
    }
    private var menuClickListener: (() -> Unit)? = null
    private var closeClickListener: (() -> Unit)? = null

    init {
        binding.menuIcon.setOnClickListener { handleMenuClick(it) }
        binding.closeIcon.setOnClickListener { handleCloseClick(it) }
    }

    /**
     * The host callback runs first and tracking second. With no callback set, the tap is still
     * tracked.
     */
    private fun handleMenuClick(it: View) {
        menuClickListener?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private fun handleCloseClick(it: View) {
        closeClickListener?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }


    fun setOnCloseClickListener(cb: () -> Unit) {
        closeClickListener = cb
    }

    fun setOnMenuClickListener(cb: () -> Unit) {
        menuClickListener = cb
    }

    /**
     * LIGHT and DARK each set both icons and the background together, so the three never mix
     * themes. Any other value leaves the current look unchanged.
     */
    fun setThemeMode(mode: CapsuleTheme) {
        when (mode) {
            CapsuleTheme.LIGHT -> {
                binding.menuIcon.setImageResource(R.drawable.capsule_more)
                binding.closeIcon.setImageResource(R.drawable.capsule_close)
                binding.container.setBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.capsule_bg_light
                    )
                )
            }
            CapsuleTheme.DARK -> {
                binding.menuIcon.setImageResource(R.drawable.capsule_more_gray)
                binding.closeIcon.setImageResource(R.drawable.capsule_close_gray)
                binding.container.setBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.capsule_bg_dark
                    )
                )
            }
            else -> {}
        }
    }

}
