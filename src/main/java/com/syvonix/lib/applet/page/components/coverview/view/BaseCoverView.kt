/*
 * Base for cover views that serve as their own content container and split touches between a tap
 * callback and the page web view. bindLayout must run first. It stores the PageCore used for web
 * view forwarding and hands the host layout and params to coverAdapter. While a callback is set, a
 * press that stays within 10 px of its down point becomes a tap. Once it strays, the moves go to
 * the web view instead.
 */
package com.syvonix.lib.applet.page.components.coverview.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

internal abstract class BaseCoverView<T : CoverModel>(context: Context) : FrameLayout(context), CoverView<T> {
    override val contentView: FrameLayout by lazy {
        this
    }

    override lateinit var coverParams: CoverParams
    override var parentCover: CoverView<out CoverModel>? = null

    var pageCore: PageCore? = null

    private var scrolling: Boolean = false
    /**
     * Copy of the last ACTION_DOWN event. The tap callback receives this copy, so tap coordinates
     * are those of the press, not of the release.
     */
    private var upEvent: MotionEvent? = null

    override fun onChildAttached(child: CoverView<out CoverModel>) {
    }

    fun bindLayout(layout: FrameLayout, params: CoverParams, pageCore: PageCore) {
        this.pageCore = pageCore
        if (layout is CoverView<*>) {
            parentCover = layout
        }
        coverAdapter.attach(layout, params)
    }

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
                sendTouchToWebView(false, null)
                scrolling = true
                // The previous copy is recycled before a new one is taken.
                upEvent?.recycle()
                upEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (upEvent == null) {
                    scrolling = false
                    sendTouchToWebView(true, event)
                } else if (abs(event.x - upEvent!!.x) > 10 || abs(event.y - upEvent!!.y) > 10) {
                    scrolling = false
                    sendTouchToWebView(true, event)
                } else {
                    sendTouchToWebView(false, null)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                scrolling = false
            }
            MotionEvent.ACTION_UP -> {
                if (scrolling && upEvent != null) {
                    callback?.onTap(this, upEvent!!)
                }
                sendTouchToWebView(false, null)
            }
        }
        return true
    }

    // Forwards the touch state to the page web view, except for covers nested in a scroll cover.
    private fun sendTouchToWebView(touching: Boolean, event: MotionEvent?) {
        if (coverParams.inScrollCoverView == true)
            return
        pageCore?.pageWebView?.handleTouch(touching, event)
    }

    companion object {
    }
}
