/*
 * Binds each game row of a banner list: icon, title and description come from the GamesBean, while
 * the separator line and the class icon depend on the holder's adapter position.
 */
package com.games.yikegames.ui.main.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.R
import com.games.yikegames.uitl.ImageLoader2
import app.binding.BannerGameItemBinding

class BannerGamesAdapter : BaseQuickAdapter<GamesBean, BaseDataBindingHolder<BannerGameItemBinding>>(R.layout.item_banner_game) {

    override fun convert(
        holder: BaseDataBindingHolder<BannerGameItemBinding>,
        item: GamesBean
    ) {
        holder.dataBinding?.apply {
            executePendingBindings()
            // The divider is hidden only at position 2; for example, in a three-row list only the
            // third row hides it.
            vGameLine.visibility = if (holder.bindingAdapterPosition == 2) View.GONE else View.VISIBLE
            ImageLoader2.loadPlain(ivGameHead,item.icon)
            tvGameTitle.text = item.game_title
            tvGameStart.text = item.game_describe
            // Positions 0, 1 and 2 each get their own icon, and any later position reuses the icon
            // of position 0.
            when(holder.bindingAdapterPosition) {
                0 ->  ivClassIcon.setImageResource(2131689540)
                1 ->  ivClassIcon.setImageResource(2131689542)
                2 ->  ivClassIcon.setImageResource(2131689541)
                else -> ivClassIcon.setImageResource(2131689540)
            }
        }
    }
}
