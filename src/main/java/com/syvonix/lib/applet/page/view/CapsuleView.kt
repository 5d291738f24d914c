package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.games.yikegames.R

/** The applet's capsule: its more and close buttons, top right over the applet. */
class CapsuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val moreButton = ImageView(context).apply { setImageResource(R.drawable.capsule_more) }
    private val closeButton = ImageView(context).apply { setImageResource(R.drawable.capsule_close) }

    init {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.capsule_border)
        addView(moreButton)
        addView(closeButton)
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener?) = moreButton.setOnClickListener(listener)

    fun setOnCloseButtonClickListener(listener: View.OnClickListener?) = closeButton.setOnClickListener(listener)

    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
    }

    /** "light" draws the buttons white (over a dark applet), anything else black. */
    fun setButtonStyle(style: String) {
        val color = if (style == "light") Color.WHITE else Color.BLACK
        moreButton.setColorFilter(color)
        closeButton.setColorFilter(color)
    }
}
