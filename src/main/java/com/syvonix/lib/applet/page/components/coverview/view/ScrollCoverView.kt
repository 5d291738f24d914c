/*
 * Scrollable cover that wraps an inner FrameLayout holding its child covers, with a PlainCoverView
 * adapter doing the attach and update work. Children attached to it are flagged as living in a
 * scroll cover, so their own touch handling stops forwarding to the page web view. Its touch
 * handling reports every move to the callback and reports a press that stays within 10 px as a
 * tap. ScrollView still gets every event, so scrolling keeps working.
 */
package com.syvonix.lib.applet.page.components.coverview.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

@SuppressLint("ViewConstructor")
internal class ScrollCoverView private constructor(
    context: Context,
    override val callback: ScrollCallback
) : ScrollView(context), CoverView<PlainCoverView> {

    override val contentView: FrameLayout by lazy {
        FrameLayout(context)
    }

    override lateinit var coverParams: CoverParams
    override var parentCover: CoverView<out CoverModel>? = null

    override fun onChildAttached(child: CoverView<out CoverModel>) {
        if (child is View) {
            // The flag is set before the child is added, so a BaseCoverView child skips web view
            // forwarding in sendTouchToWebView.
            child.coverParams.inScrollCoverView = true
            contentView.addView(child, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    override val coverAdapter: PlainCoverView = PlainCoverView(context, this, this)

    constructor(context: Context, layout: FrameLayout,
                params: CoverParams,
                callback: ScrollCallback) : this(context, callback) {
        if (layout is CoverView<*>) {
            parentCover = layout
        }
        // ScrollView takes a single child, so contentView is added here before the adapter
        // attaches this view to the host layout.
        addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        coverAdapter.attach(layout, params)
    }

    private var scrolling: Boolean = false
    private var upEvent: MotionEvent? = null

    override fun updateParams(params: CoverParams) {
        coverAdapter.update(params)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (callback == null) {
            return super.onTouchEvent(event)
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                scrolling = true
                upEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Every move is reported, whether or not the press is still a tap candidate.
                callback.onScrollTouch(this, event)
                if (upEvent == null) {
                    scrolling = false
                } else if (abs(event.x - upEvent!!.x) > 10 || abs(event.y - upEvent!!.y) > 10) {
                    scrolling = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                scrolling = false
            }
            MotionEvent.ACTION_UP -> {
                if (scrolling && upEvent != null) {
                    callback.onTap(this, upEvent!!)
                }
            }
        }

        // Falls through to ScrollView in every case, so the tap tracking above never blocks native
        // scrolling or flinging.
        return super.onTouchEvent(event)
    }

    interface ScrollCallback : CoverView.Callback {
        fun onScrollTouch(view: CoverView<out CoverModel>, event: MotionEvent)
    }
}
