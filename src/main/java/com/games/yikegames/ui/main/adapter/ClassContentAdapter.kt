/*
 * Binds each GoodsBean to a category content row through data binding, then marks the collect icon
 * as selected and loads the goods logo into the head image.
 */
package com.games.yikegames.ui.main.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.R
import com.games.yikegames.uitl.ImageLoader2
import app.binding.ClassContentItemBinding

class ClassContentAdapter : BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<ClassContentItemBinding>>(R.layout.item_class_game) {

    override fun convert(
        holder: BaseDataBindingHolder<ClassContentItemBinding>,
        item: GoodsBean
    ) {
        holder.dataBinding?.apply {
            goods = item
            executePendingBindings()
            // Every row shows the collect icon as selected, whatever the item holds.
            ivCollect.isSelected = true
            ImageLoader2.loadPlain(ivGameHead,item.logo)
        }
    }
}
