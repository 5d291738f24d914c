/*
 * Binds category tab labels through data binding, setting each label's selected state and text
 * color from the CategoryBean's isSelect flag.
 */
package com.games.yikegames.ui.main.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.CategoryBean
import app.binding.CategoryItemBinding

class ClassTitleAdapter : BaseQuickAdapter<CategoryBean, BaseDataBindingHolder<CategoryItemBinding>>(R.layout.item_class_title) {

    override fun convert(
        holder: BaseDataBindingHolder<CategoryItemBinding>,
        item: CategoryBean
    ) {
        holder.dataBinding?.apply {
            category = item
            executePendingBindings()
            // Selected labels take the color resource given by its numeric id and unselected ones
            // color_666666, and both values are applied on every bind so recycled views pick up
            // the current flag.
            tvLab.isSelected = item.isSelect
            tvLab.setTextColor(context.resources.getColor(if(item.isSelect) 2131100609 else R.color.color_666666))
        }
    }
}
