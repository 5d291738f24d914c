/*
 * Holds a header and one content view. The content is added later, so it is drawn over the header,
 * and moving it down reveals the header. A downward drag that starts with the content at its top
 * is intercepted and follows the finger at half speed. On release it either starts a refresh,
 * holding the content one header height down, or springs back. startRefresh and stopRefresh drive
 * the same state from code.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A page's pull-down refresh: pulling the content down past the header's height (while the
 * content is at its top and refresh is on), or startRefresh, shows the header and tells the
 * listener; stopRefresh puts the content back.
 */
class FinRefreshLayout(context: Context) : FrameLayout(context) {

    class LayoutParams(source: ViewGroup.LayoutParams) : FrameLayout.LayoutParams(source)

    val header = TextRefreshHeader(context)

    private var content: View? = null
    /**
     * Both the header's height and the content's refresh offset: 56 dp, for example 168 px at
     * density 3.
     */
    private val headerHeight = (56 * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var pulling = false

    var isRefreshing = false
        private set

    /** Whether pulling down refreshes (a page turns it on in its config or by the API). */
    var isRefreshEnabled = false

    var onRefreshListener: (() -> Unit)? = null

    init {
        addView(header, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight))
        header.visibility = View.INVISIBLE
    }

    fun setContent(view: View) {
        content?.let { removeView(it) }
        content = view
        addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun startRefresh(notify: Boolean) {
        // A second start while already refreshing does nothing, so the listener is told only once.
        if (isRefreshing) return
        isRefreshing = true
        header.visibility = View.VISIBLE
        header.setRefreshing(true)
        content?.translationY = headerHeight.toFloat()
        if (notify) onRefreshListener?.invoke()
    }

    fun stopRefresh() {
        isRefreshing = false
        header.setRefreshing(false)
        header.visibility = View.INVISIBLE
        content?.translationY = 0f
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            // Interception begins once the finger has moved down more than the touch slop from the
            // ACTION_DOWN point; from then on the gesture goes to onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (canPull() && ev.y - downY > touchSlop) pulling = true
        }
        return pulling
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!pulling) return super.onTouchEvent(event)
        // The content moves half the finger's travel, at most 1.5 header heights. At density 3, a
        // 400 px drag gives 200 px and refreshes on release; a 300 px drag gives 150 px and
        // springs back.
        val pulled = ((event.y - downY) / 2).coerceIn(0f, headerHeight * 1.5f)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                header.visibility = View.VISIBLE
                content?.translationY = pulled
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                if (pulled >= headerHeight) startRefresh(true) else stopRefresh()
            }
        }
        return true
    }

    /**
     * Content that can still scroll up, or no content at all, never starts a pull.
     */
    private fun canPull() = isRefreshEnabled && !isRefreshing && content?.canScrollVertically(-1) == false
}
