/*
 * Keeps the native covers laid over the current page, keyed by view id, and handles the six
 * insert, update and remove calls on the UI thread, so invoke returns before the callback is
 * answered. Insert picks the host layout and makes a container or scrolling cover. Update hands
 * the new params to the cover. Remove detaches the cover and forgets every cover nested in it.
 * Taps from any cover go through one shared listener.
 */
package com.syvonix.lib.applet.page.components.coverview

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.components.coverview.view.CoverContainerView
import com.syvonix.lib.applet.page.components.coverview.view.CoverModel
import com.syvonix.lib.applet.page.components.coverview.view.CoverView
import com.syvonix.lib.applet.page.components.coverview.view.ScrollCoverView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import org.json.JSONObject

/**
 * The current page's covers (cover-view and scrolling cover-view): inserted over the page or into
 * their parent cover at their place and size, updated and removed by their view id. A tap on a
 * cover goes to the service as "onCoverViewTap" with its id and the point (logical pixels).
 */
class CoverApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Holds each cover this API has inserted and not yet removed, one cover for each id.
     */
    private val covers = HashMap<Int, CoverView<out CoverModel>>()

    override fun apis() = arrayOf(INSERT, UPDATE, REMOVE, INSERT_SCROLL, UPDATE_SCROLL, REMOVE_SCROLL)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) = host.activity.runOnUiThread {
        val params = CoverParams.from(param)
        val page = host.getCurrentPage()
        when (event) {
            INSERT, INSERT_SCROLL -> {
                // A second insert with an id already in use fails rather than replacing the cover.
                if (page == null || covers.containsKey(params.viewId)) return@runOnUiThread callback.onFail()
                // A parentId that names no kept cover, such as 0, puts the new cover straight onto
                // the page's cover layout.
                val layout = covers[params.parentId]?.contentView ?: page.coverContainer() as FrameLayout
                covers[params.viewId] = if (event == INSERT) CoverContainerView(host.activity, layout, params, page.pageCore, tap)
                    else ScrollCoverView(host.activity, layout, params, tap)
                callback.onSuccess(JSONObject())
            }
            UPDATE, UPDATE_SCROLL -> {
                val cover = covers[params.viewId] ?: return@runOnUiThread callback.onFail()
                cover.updateParams(params)
                callback.onSuccess(JSONObject())
            }
            REMOVE, REMOVE_SCROLL -> {
                val cover = covers.remove(params.viewId) as? View ?: return@runOnUiThread callback.onFail()
                (cover.parent as? ViewGroup)?.removeView(cover)
                // Nested covers leave with their ancestor, so their entries go too. Their parent
                // chain still reaches the removed cover after it has left its own parent.
                covers.entries.removeAll { isUnder(it.value as View, cover) }
                callback.onSuccess(JSONObject())
            }
        }
    }

    /**
     * The walk starts at the view's parent, so a view never counts as under itself.
     */
    private fun isUnder(view: View, ancestor: View): Boolean = generateSequence(view.parent) { it.parent }.any { it === ancestor }

    private val tap = object : ScrollCoverView.ScrollCallback {
        override fun onTap(view: CoverView<out CoverModel>, event: MotionEvent) {
            val density = host.activity.resources.displayMetrics.density
            // Touch coordinates are divided by the screen density to give logical pixels: at
            // density 3, a tap at x 300 is sent as 100.
            val data = JSONObject().put("viewId", view.coverParams.viewId).put("x", event.x / density).put("y", event.y / density)
            host.sendToServiceJSBridge(TAP, data.toString(), host.getCurrentPage()?.pageCore?.pageCoreId)
        }

        // Scroll touches are not forwarded.
        override fun onScrollTouch(view: CoverView<out CoverModel>, event: MotionEvent) {}
    }

    companion object {
        const val INSERT = "insertCoverView"
        const val UPDATE = "updateCoverView"
        const val REMOVE = "removeCoverView"
        const val INSERT_SCROLL = "insertScrollView"
        const val UPDATE_SCROLL = "updateScrollView"
        const val REMOVE_SCROLL = "removeScrollView"
        const val TAP = "onCoverViewTap"
    }
}
