/*
 * Binds small data-bound game cards: the item is applied to the layout, the cover is loaded at a
 * fixed 100 by 138 dp, the score is set and an exposure event is recorded on every bind.
 */
package com.games.yikegames.ui.main.adapter

import app.binding.HomeTransverseMiniItemBinding
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class HomeTransverseMiniAdapter(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HomeTransverseMiniItemBinding>>(R.layout.item_home_transverse_mini_item, data) {

    override fun convert(holder: BaseDataBindingHolder<HomeTransverseMiniItemBinding>, item: GoodsBean) {
        holder.dataBinding?.apply {
            this.item = item
            // Flushes the binding immediately so the manual view settings below come after it.
            executePendingBindings()
            ImageLoader2.loadSized(ivHomeGameHead, item.cover, ConvertUtils.dp2px(100f), ConvertUtils.dp2px(138f))
            ivSelected.isSelected = true
            // A null score shows as an empty string.
            tvScore.text = item.num_score ?: ""
            EventTracker.trackGameExposure(holder.itemView, item, holder.layoutPosition.toString())
        }
    }

}
