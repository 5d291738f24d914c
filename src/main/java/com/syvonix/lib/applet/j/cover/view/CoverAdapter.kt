package com.syvonix.lib.applet.j.cover.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/** A cover's model that shows its attributes on its container: background, opacity, text and hidden. */
class CoverAdapter(context: Context, attachedView: CoverView<*>, nativeViewContainer: FrameLayout?) :
    CoverModel(context, attachedView, nativeViewContainer) {

    private var textView: TextView? = null

    override fun updateParams(coverParams: CoverParams) {
        val container = nativeViewContainer ?: return
        container.setBackgroundColor(coverParams.backgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.TRANSPARENT)
        container.alpha = coverParams.opacity
        container.visibility = if (coverParams.hidden) View.GONE else View.VISIBLE
        coverParams.text?.let { text ->
            val label = textView ?: TextView(context).also {
                textView = it
                container.addView(it, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
            label.text = text
        }
    }
}
