package com.syvonix.lib.applet.ui.base

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

/** The frame of an applet page: it shows one content layout. */
open class PageBaseView(context: Context) : FrameLayout(context) {

    /** Whether the page takes swipe gestures of its own (a page in a component takes none). */
    var enableGesture = true

    /** Shows [content] as the page's only child, filling it. */
    fun setContentView(content: ViewGroup) {
        if (content.parent === this && childCount == 1) return
        (content.parent as? ViewGroup)?.removeView(content)
        removeAllViews()
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
