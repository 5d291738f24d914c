package com.games.yikegames.widget.refresh

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The app's load-more footer: one line of text, "No more" once the list has ended.
 */
class CustomFooter(context: Context) : SimpleComponent(context, null, 0), RefreshFooter {

    private val label = TextView(context).apply { gravity = Gravity.CENTER }
    private var noMoreData = false

    init {
        minimumHeight = (50 * resources.displayMetrics.density).toInt()
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, minimumHeight))
        label.text = "Pull up to load more"
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (noMoreData) return
        label.text = when (newState) {
            RefreshState.ReleaseToLoad -> "Release to load more"
            RefreshState.Loading, RefreshState.LoadReleased -> "Loading..."
            else -> "Pull up to load more"
        }
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        this.noMoreData = noMoreData
        label.text = if (noMoreData) "No more" else "Pull up to load more"
        return true
    }
}
