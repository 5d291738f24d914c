package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/** The layout a page's content sits in (pulled down to refresh). */
open class FinRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    class LayoutParams(source: ViewGroup.LayoutParams) : FrameLayout.LayoutParams(source)
}
