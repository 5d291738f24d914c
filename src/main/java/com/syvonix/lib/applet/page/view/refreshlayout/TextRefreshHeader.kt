/*
 * Lays out a 20 dp spinner beside a 12 sp caption, centred, and switches the caption between the
 * pull prompt and the refreshing text.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/** The pull-down refresh header of a page: a spinner and a line of text. */
class TextRefreshHeader(context: Context) : LinearLayout(context) {

    val chrysanthemumView = ChrysanthemumView(context)

    val textView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val size = (20 * resources.displayMetrics.density).toInt()
        addView(chrysanthemumView, LayoutParams(size, size))
        textView.textSize = 12f
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The caption starts at the pull prompt, so the header reads correctly before any refresh.
        setRefreshing(false)
    }

    fun setRefreshing(refreshing: Boolean) {
        textView.setText(if (refreshing) R.string.fin_applet_refreshing else R.string.fin_applet_pull_to_refresh)
    }
}
