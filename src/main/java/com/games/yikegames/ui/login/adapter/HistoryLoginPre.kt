/*
 * Binds each GoodsBean to a list row, showing its name, up to three mark labels and a cover image,
 * and records an exposure event every time a row is bound. Tapping a label logs a mark-click event
 * and opens a category list for that mark. Errors are caught and printed, so one bad item does not
 * stop binding.
 */
package com.games.yikegames.ui.login.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import app.binding.HistoryLoginItemBinding
import java.util.HashMap

class HistoryLoginPre(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HistoryLoginItemBinding>>(R.layout.item_history_login_pre, data) {
    override fun convert(holder: BaseDataBindingHolder<HistoryLoginItemBinding>, item: GoodsBean) {
        try {
            holder.getView<TextView>(R.id.name_tv).text = item.name
            try {
                val tvLabel1 = holder.getView<TextView>(R.id.tv_label1)
                val tvLabel2 = holder.getView<TextView>(R.id.tv_label2)
                val tvLabel3 = holder.getView<TextView>(R.id.tv_label3)
                // Hide all three labels first, because holders are recycled; otherwise a row bound
                // after an item with three marks would keep stale labels.
                tvLabel1.visibility = View.GONE
                tvLabel2.visibility = View.GONE
                tvLabel3.visibility = View.GONE

                // 最多显示前三个标记
                item.mark?.forEachIndexed { index, s ->
                    when (index) {
                        // Marks past index 2 match no branch and are dropped; a null mark list
                        // leaves every label hidden.
                        0 -> bindMarkView(item, tvLabel1, s)
                        1 -> bindMarkView(item, tvLabel2, s)
                        2 -> bindMarkView(item, tvLabel3, s)
                    }
                }
            } catch (e: Exception) {
                // A failure here skips only the labels; the cover image and exposure tracking
                // below still run.
                e.printStackTrace()
            }
            val goodsLogoIv = holder.getView<ImageView>(R.id.img_cover_iv)
            ImageLoader2.loadImage(goodsLogoIv, item.logo)
            // 埋点 - 曝光
            EventTracker.trackGameExposure(
                holder.itemView, 
                item, 
                holder.layoutPosition.toString()
            )
        } catch (e: Exception) {
            // An exception here abandons the rest of this row's binding but not other rows.
            e.printStackTrace()
        }
    }

    private fun bindMarkView(item: GoodsBean, view: TextView, s: String) {
        try {
            // The listener set here replaces any left from an earlier binding and captures this
            // row's mark and item.
            view.visibility = View.VISIBLE
            view.text = s
            // 设置标记点击事件
            view.setOnClickListener { onMarkClick(s, item, this, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * The adapter is passed in so its context can start the activity.
         */
        private fun onMarkClick(markName: String, item: GoodsBean, adapter: HistoryLoginPre, view: View) {
            // Empty marks are neither tracked nor opened.
            if (!TextUtils.isEmpty(markName)) {
                // 埋点 - 标记点击
                val params = HashMap<String, Any?>().apply {
                    put("mark_name", markName)
                    put("game_id", item.code)
                    put("game_name", EventTracker.getGoodsGameName(item))
                }
                // The event is sent before navigation, with the mark name, item code and game
                // name.
                EventTracker.trackEvent("mark_click", params)
                
                CateListActivity.startWithMark(adapter.context, markName)
            }
        }

    }
}
