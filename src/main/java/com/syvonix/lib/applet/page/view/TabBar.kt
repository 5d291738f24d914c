/*
 * Builds one equal-width item for each entry of the config's list and styles them from the config.
 * selected is the index of the current page's tab and stays fixed for the bar's life. Later calls
 * restyle the bar, change an item's text or icon paths, or show a badge or red dot, and each
 * ignores an index with no item.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.utils.ColorUtil
import org.json.JSONObject

/**
 * The applet's tab bar (app.json's tabBar) at the foot of a tab page: one item a tab, the current
 * page's in the selected colour; an item can carry a badge or a red dot. A tap opens its page.
 */
class TabBar(context: Context, private val config: JSONObject, private val selected: Int, onTab: (String) -> Unit) : LinearLayout(context) {

    /**
     * One tab: its text fills the item, and a badge and a red dot sit in its top end corner, both
     * hidden until asked for.
     */
    class Item(context: Context) : FrameLayout(context) {
        val textView = TextView(context).apply { gravity = Gravity.CENTER }
        val badgeView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 10f
            background = GradientDrawable().apply { setColor(Color.RED); cornerRadius = 20f }
            visibility = View.GONE
        }
        val redDotView = View(context).apply {
            background = GradientDrawable().apply { setColor(Color.RED); shape = GradientDrawable.OVAL }
            visibility = View.GONE
        }
        var iconPath: String? = null
        var selectedIconPath: String? = null

        init {
            addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(badgeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
            // The dot is 16 device pixels across, not scaled by density.
            addView(redDotView, LayoutParams(16, 16, Gravity.END or Gravity.TOP))
        }
    }

    val items = ArrayList<Item>()

    init {
        orientation = HORIZONTAL
        val list = config.optJSONArray("list")
        // A config without a list gives a bar with no items; an entry that is not an object gives
        // an item with empty text and paths.
        for (i in 0 until (list?.length() ?: 0)) {
            val entry = list!!.optJSONObject(i) ?: JSONObject()
            val item = Item(context)
            item.textView.text = entry.optString("text")
            item.iconPath = entry.optString("iconPath")
            item.selectedIconPath = entry.optString("selectedIconPath")
            val path = entry.optString("pagePath")
            // Tapping the tab already selected does nothing: with selected 1 of three tabs, only
            // items 0 and 2 call onTab, each with its own pagePath.
            item.setOnClickListener { if (i != selected) onTab(path) }
            items.add(item)
            // Width 0 with weight 1 shares the bar's width equally; the height is 50 logical
            // pixels.
            addView(item, LayoutParams(0, (50 * resources.displayMetrics.density).toInt(), 1f))
        }
        setStyle(config.optString("color"), config.optString("selectedColor"), config.optString("backgroundColor"), config.optString("borderStyle"))
    }

    /** Empty values keep what the bar has. */
    fun setStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        // color goes to every item but the selected one, and selectedColor only to that one. A
        // selected index past the list leaves no item in the selected colour.
        if (color.isNotEmpty()) items.forEachIndexed { i, item -> if (i != selected) item.textView.setTextColor(ColorUtil.parseColor(color)) }
        if (selectedColor.isNotEmpty()) items.getOrNull(selected)?.textView?.setTextColor(ColorUtil.parseColor(selectedColor))
        if (backgroundColor.isNotEmpty()) setBackgroundColor(ColorUtil.parseColor(backgroundColor))
        // The border style is kept only as the view's tag.
        if (borderStyle.isNotEmpty()) tag = borderStyle
    }

    /** Null [text] keeps the item's text. */
    fun setItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        val item = items.getOrNull(index) ?: return
        if (text != null) item.textView.text = text
        if (iconPath.isNotEmpty()) item.iconPath = iconPath
        if (selectedIconPath.isNotEmpty()) item.selectedIconPath = selectedIconPath
    }

    /** Null [text] removes the badge. */
    fun setBadge(index: Int, text: String?) {
        val item = items.getOrNull(index) ?: return
        item.badgeView.text = text
        item.badgeView.visibility = if (text == null) View.GONE else View.VISIBLE
        // Showing a badge hides the red dot, and setRedDot hides the badge, so at most one of them
        // shows.
        if (text != null) item.redDotView.visibility = View.GONE
    }

    fun setRedDot(index: Int, visible: Boolean) {
        val item = items.getOrNull(index) ?: return
        item.redDotView.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) item.badgeView.visibility = View.GONE
    }
}
