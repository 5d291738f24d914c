/*
 * Binds GoodsBean items into item_game_list rows: the name, the num_score text (empty when null)
 * and the logo through ImageLoader2, then reports an exposure event for the row. Any exception
 * while binding is printed and swallowed, so one malformed item leaves its row partly filled
 * instead of crashing the list.
 */
package com.games.yikegames.ui.mine.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import app.binding.GameListItemBinding

class GameListAdapter protected constructor(
) : BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<GameListItemBinding>>(R.layout.item_game_list) {


    override fun convert(
        holder: BaseDataBindingHolder<GameListItemBinding>,
        item: GoodsBean
    ) {
        try {
            holder.getView<TextView>(R.id.game_Name).text = item.name
            holder.getView<TextView>(R.id.game_play_time).text = item.num_score?:""
            val logo = holder.getView<ImageView>(R.id.game_logo)
            ImageLoader2.loadPlain(logo, item.logo)

            // Exposure is tied to the whole item view and passes the layout position as text, so
            // position 2 is sent as "2".
            EventTracker.trackGameExposure(
                holder.itemView,
                item,
                holder.layoutPosition.toString()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
