package com.games.yikegames.widget.refresh

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The app's pull-to-refresh header: one line of text that follows the pull.
 */
class CustomHeader(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {

    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        minimumHeight = (60 * resources.displayMetrics.density).toInt()
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, minimumHeight))
        label.text = "Pull to refresh"
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        label.text = when (newState) {
            RefreshState.ReleaseToRefresh -> "Release to refresh"
            RefreshState.Refreshing, RefreshState.RefreshReleased -> "Refreshing..."
            else -> "Pull to refresh"
        }
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        label.text = if (success) "Refreshed" else "Refresh failed"
        return 300
    }
}
