/*
 * A full-screen layer with a translucent backdrop and a white panel holding the title, subtitle
 * and a feedback entry. show fills the panel from the listener at the moment it is called, so a
 * listener set later takes effect on the next show. updateOrientation moves the panel between the
 * bottom and the right edge.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.host.AppHost

/**
 * The applet's more menu over its screen: the applet's title and subtitle, and a feedback entry.
 * Hidden until shown; a tap outside the panel hides it again.
 */
class MoreMenu private constructor(private val host: AppHost) : FrameLayout(host.activity) {

    /** What the menu shows of the applet. */
    interface MoreMenuListener {
        fun title(): String
        fun iconResId(): Int
        fun subtitle(): String
    }

    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val panel = LinearLayout(context)
    private var listener: MoreMenuListener? = null

    init {
        visibility = View.GONE
        setBackgroundColor(0x66000000)
        // A tap on the backdrop hides the menu. The panel is clickable, so taps on it stop there
        // instead of closing it.
        setOnClickListener { visibility = View.GONE }
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.setPadding(32, 32, 32, 32)
        panel.isClickable = true
        panel.addView(title)
        panel.addView(subtitle)
        panel.addView(TextView(context).apply {
            text = context.getString(com.games.yikegames.R.string.bindings_setting_feedback)
            setPadding(0, 24, 0, 0)
            // The feedback entry opens the feedback page without hiding the menu.
            setOnClickListener { MoreMenuHelper.goToFeedbackPage(host.activity) }
        })
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener) {
        this.listener = listener
    }

    fun show() {
        // With no listener the title and subtitle are cleared.
        title.text = listener?.title().orEmpty()
        subtitle.text = listener?.subtitle().orEmpty()
        // An icon id of 0 is skipped; any other icon is drawn before the title.
        listener?.iconResId()?.takeIf { it != 0 }?.let { title.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
        visibility = View.VISIBLE
    }

    /** The screen's orientation (an ActivityInfo value): in landscape the panel sits at the right. */
    fun updateOrientation(orientation: Int) {
        // Only these three values count as landscape; any other, such as an unspecified or sensor
        // orientation, lays the panel out for portrait.
        val landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
            orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // In portrait the panel runs full width along the bottom; in landscape it runs full height
        // along the right edge.
        panel.layoutParams = LayoutParams(
            if (landscape) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT,
            if (landscape) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT,
            if (landscape) Gravity.END else Gravity.BOTTOM
        )
    }

    companion object {
        @JvmStatic
        fun create(host: AppHost): MoreMenu = MoreMenu(host)
    }
}
