/*
 * Builds the two capsule buttons as text views side by side, more then close, and lets the host
 * set their clicks, visibility and colour.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** The capsule at an applet screen's top right: its more button and its close button. */
class CapsuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Fields are set before init runs, so both buttons exist when init adds them in this order.
     */
    val moreButton = button("•••", "more")

    val closeButton = button("✕", "close")

    init {
        orientation = HORIZONTAL
        addView(moreButton)
        addView(closeButton)
    }

    private fun button(text: String, description: String) = TextView(context).apply {
        this.text = text
        contentDescription = description
        gravity = Gravity.CENTER
        // Each button is 32 logical pixels high and half again as wide: at density 2, 64 by 96
        // device pixels.
        val size = (32 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size + size / 2, size)
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener?) = moreButton.setOnClickListener(listener)

    fun setOnCloseButtonClickListener(listener: View.OnClickListener?) = closeButton.setOnClickListener(listener)

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button gives up its space and the other moves
        // over.
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
    }

    /** "light" draws the buttons white (over a dark applet), anything else black. */
    fun setButtonStyle(style: String) {
        val color = if (style == "light") Color.WHITE else Color.BLACK
        moreButton.setTextColor(color)
        closeButton.setTextColor(color)
    }
}
