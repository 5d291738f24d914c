/*
 * A LinearLayout that shows a menu button and a close button, passes their taps to callbacks set
 * by the host, and reports each tap to Sensors analytics. Construction wires both buttons and then
 * calls setCloseOnly(false), so the capsule starts with the menu visible and framed. setCloseOnly
 * switches between that state and a close-only state, and replaces the menu button's listener each
 * time.
 */
package com.games.yikegames.widget.program.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.games.yikegames.R
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

import app.ui.CapsuleTheme

import app.binding.CapsuleBinding

class Capsule @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet?
) : LinearLayout(ctx, attrs) {

    /**
     * This is declared before init so the lazy delegate exists when init reads it. The first
     * access inflates the layout and attaches it to this view.
     */
    private val binding by lazy {
        CapsuleBinding.inflate(LayoutInflater.from(ctx), this, true)
    }
    private var menuClickListener: (() -> Unit)? = null
    private var closeClickListener: (() -> Unit)? = null

    init {
        binding.menuButton.setOnClickListener { handleMenuClick(it) }
        binding.closeButton.setOnClickListener { handleCloseClick(it) }
        // This replaces the menu listener set just above with handleMenuClickWhenVisible and
        // applies the bordered frame.
        setCloseOnly(false)
    }

    private fun handleMenuClick(it: View) {
        menuClickListener?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private fun handleCloseClick(it: View) {
        closeClickListener?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private fun handleMenuClickWhenVisible(it: View) {
        menuClickListener?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }


    fun setCloseOnly(onlyShowClose: Boolean) {
        try {
            if (onlyShowClose) {
                // INVISIBLE rather than GONE keeps the menu button's space in the layout.
                binding.menuButton.visibility = View.INVISIBLE
                binding.menuButton.setOnClickListener(null)
                binding.frame.setBackgroundColor(0)
                binding.closeButton.setBackgroundColor(0)
            } else {
                binding.menuButton.visibility = View.VISIBLE
                binding.menuButton.setOnClickListener { handleMenuClickWhenVisible(it) }
                binding.frame.setBackgroundResource(R.drawable.capsule_border)
                binding.closeButton.setBackgroundColor(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setOnCloseClickListener(cb: () -> Unit) {
        closeClickListener = cb
    }

    fun setOnMenuClickListener(cb: () -> Unit) {
        menuClickListener = cb
    }

    fun setThemeMode(mode: CapsuleTheme) {
        // The theme mode does not change this capsule's appearance
    }

}
