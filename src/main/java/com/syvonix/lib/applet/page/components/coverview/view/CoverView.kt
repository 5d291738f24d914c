package com.syvonix.lib.applet.page.components.coverview.view

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/** A native view over the page (a cover), placed by its params, inside the page's cover layout or another cover. */
interface CoverView<T : CoverModel> {

    /** Where this cover's child covers go. */
    val contentView: FrameLayout

    var coverParams: CoverParams

    var parentCover: CoverView<out CoverModel>?

    val callback: Callback?

    val coverAdapter: T

    fun onChildAttached(child: CoverView<out CoverModel>)

    fun updateParams(params: CoverParams)

    interface Callback {
        fun onTap(view: CoverView<out CoverModel>, event: MotionEvent)
    }
}
