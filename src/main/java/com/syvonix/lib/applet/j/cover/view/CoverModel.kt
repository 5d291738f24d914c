package com.syvonix.lib.applet.j.cover.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Puts its cover view in a layout (a parent cover takes it as its child) at the position its
 * attributes give, and moves it when they change; subclasses apply the rest of the attributes to
 * the cover's native view container.
 */
open class CoverModel(
    protected val context: Context,
    private val attachedView: CoverView<*>,
    protected var nativeViewContainer: FrameLayout?
) {

    fun attach(layout: FrameLayout, params: CoverParams) {
        attachedView.coverParams = params
        val view = attachedView as View
        if (layout is CoverView<*>) layout.onChildAttached(attachedView) else layout.addView(view)
        place(view, params)
        bindNativeViewContainer(nativeViewContainer)
        updateParams(params)
    }

    fun update(params: CoverParams) {
        params.inScrollCoverView = attachedView.coverParams.inScrollCoverView
        attachedView.coverParams = params
        place(attachedView as View, params)
        updateParams(params)
    }

    private fun place(view: View, params: CoverParams) {
        val density = context.resources.displayMetrics.density
        view.layoutParams = FrameLayout.LayoutParams((params.width * density).toInt(), (params.height * density).toInt()).apply {
            leftMargin = (params.left * density).toInt()
            topMargin = (params.top * density).toInt()
        }
    }

    open fun updateParams(coverParams: CoverParams) {
    }

    open fun bindNativeViewContainer(nativeViewContainer: FrameLayout?) {
        this.nativeViewContainer = nativeViewContainer
    }
}
