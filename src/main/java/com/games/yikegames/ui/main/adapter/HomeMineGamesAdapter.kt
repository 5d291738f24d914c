/*
 * Binds the user's own games into data-bound cards with an optional delete icon. A flag set
 * through setShowDelete decides whether the icon shows. Tapping the icon records a tracking event
 * and posts the item on the "event_delete_mine_game" bus, so removal is left to whoever listens on
 * that bus.
 */
package com.games.yikegames.ui.main.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.binding.HomeMineItemBinding

class HomeMineGamesAdapter(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HomeMineItemBinding>>(R.layout.item_home_mine_games, data) {

    /**
     * Read in convert; only setShowDelete changes it, and that call rebinds every row.
     */
    private var showDelete: Boolean = false

    private var category: CategoryBean? = null

    override fun convert(holder: BaseDataBindingHolder<HomeMineItemBinding>, item: GoodsBean) {
        holder.dataBinding?.apply {
            this.item = item
            // Applies the bound item to the layout now rather than on the next frame, before the
            // views below are set by hand.
            executePendingBindings()
            ImageLoader2.loadPlain(ivHomeGameHead, item.realLogo)
            ivChecked.isSelected = true
            ivChecked.visibility = View.GONE
            // A null score shows as empty text.
            tvScore.text = item.num_score ?: ""
            if (showDelete) {
                ivDelete.visibility = View.VISIBLE
            } else {
                ivDelete.visibility = View.GONE
            }
            ivDelete.setOnClickListener {   // 删除
                val params = HashMap<String, Any>()
                // category is passed to EventTracker as it stands, so the tab name is whatever
                // EventTracker derives from that value.
                params["tab_name"] = EventTracker.getCategoryNameEn(category)
                params["game_name"] = EventTracker.getGoodsGameName(item)
                params["game_id"] = item.code
                EventTracker.trackEvent("Gamehistory_click", params)

                LiveEventBus.get<GoodsBean>("event_delete_mine_game").post(item)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }

        }
    }

    fun setShowDelete(select: Boolean) {
        showDelete = select
        notifyDataSetChanged()
    }

}
