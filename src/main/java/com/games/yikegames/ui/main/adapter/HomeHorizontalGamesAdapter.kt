/*
 * Binds GoodsBean items into horizontal home cards: each bind loads the cover with a placeholder
 * and the logo, sets the name, sizes the card to the screen and records an exposure event keyed by
 * the row position as a string.
 */
package com.games.yikegames.ui.main.adapter

import app.binding.HomeGamesItemBinding
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

class HomeHorizontalGamesAdapter(data: MutableList<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<HomeGamesItemBinding>>(R.layout.item_home_horizontal_item, data) {

    override fun convert(holder: BaseDataBindingHolder<HomeGamesItemBinding>, item: GoodsBean) {
        holder.dataBinding?.apply {
            ImageLoader2.loadWithPlaceholder(iv1, item.cover, R.mipmap.pbg_c)
            ImageLoader2.loadPlain(ivIcon, item.logo)
            tvName.text = item.name
            container.apply {
                val params = layoutParams
                // Card width is the screen width less 84dp, e.g. a 1080px screen at density 3
                // gives 1080 - 252 = 828px.
                params.width = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(84f)
                layoutParams = params
            }
            try {
                // Marks are joined with " . " and padded by one space at each end, e.g.
                // ["RPG","Idle"] gives " RPG . Idle "; a null mark list sets null text.
                tvLabel.text = item.mark?.joinToString(" . ", " ", " ")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            EventTracker.trackGameExposure(holder.itemView, item, holder.layoutPosition.toString())
        }
    }
}
