package com.syvonix.lib.applet.j.cover.view

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/** A native cover view over the page: its content frame, attributes, parent cover and model [T]. */
interface CoverView<T : CoverModel> {

    /** Hears a tap on the cover. */
    interface Callback {
        fun onTap(view: CoverView<out CoverModel>, event: MotionEvent)
    }

    val contentView: FrameLayout
    var coverParams: CoverParams
    var parentCover: CoverView<out CoverModel>?
    val coverAdapter: T
    val callback: Callback?

    /** A cover [child] was put in this one. */
    fun onChildAttached(child: CoverView<out CoverModel>)

    fun updateParams(params: CoverParams)
}
