/*
 * Binds GoodsBean items into landscape game cards: the wide cover loads with a placeholder, the
 * name is set, and an exposure event is recorded with the row position as a string.
 */
package com.games.yikegames.ui.main.adapter

import app.binding.HomeTransverseItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class HomeTransverseGamesAdapter(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HomeTransverseItemBinding>>(R.layout.item_home_transverse_games, data) {

    override fun convert(holder: BaseDataBindingHolder<HomeTransverseItemBinding>, item: GoodsBean) {
        holder.dataBinding?.apply {
            // realCoverH is used here rather than cover; R.mipmap.pbg_c shows until the image
            // loads.
            ImageLoader2.loadWithPlaceholder(ivHomeGameHead, item.realCoverH, R.mipmap.pbg_c)
            tvName.text = item.name
            EventTracker.trackGameExposure(holder.itemView, item, holder.layoutPosition.toString())
        }
    }

}
