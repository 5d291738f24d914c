/*
 * Binds HotBean items to item_search_hot and marks hot entries with a trailing tag icon on the
 * text view.
 */
package com.games.yikegames.ui.search.adapter

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.binding.HotItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.HotBean

class HotAdapter(data: MutableList<HotBean>) :
    BaseQuickAdapter<HotBean, BaseDataBindingHolder<HotItemBinding>>(
        R.layout.item_search_hot,
        data
    ) {

    override fun convert(holder: BaseDataBindingHolder<HotItemBinding>, item: HotBean) {
        val binding = holder.dataBinding
        // The item goes to the layout's binding variable and is flushed at once, so the view
        // changes below run after the layout's own expressions.
        binding?.item = item
        binding?.executePendingBindings()
        val drawable: Drawable? =
            ContextCompat.getDrawable(context, R.drawable.ic_hot_tag)
        drawable?.run {
            // setCompoundDrawables does not size the drawable itself, so its bounds are set here
            // to its minimum width and height.
            setBounds(0, 0, minimumWidth, minimumHeight)
        }
        binding?.tvHot?.isSelected = true
        // Only game_hot_status equal to the string "1" shows the icon at the end. Any other value
        // clears it, which also removes an icon left on a recycled row.
        binding?.tvHot?.setCompoundDrawables(
            null, null, if (item.game_hot_status == "1") drawable else null, null
        )
    }
}
