/*
 * Shows each string in its list as the text of one item_detail_label row. Items whose holder has
 * no data binding are skipped, and pending bindings are run before the text is set.
 */
package com.games.yikegames.ui.detail.adapter

import app.binding.ItemLabelBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R

class LabelAdapter(
    data: MutableList<String>
) : BaseQuickAdapter<String, BaseDataBindingHolder<ItemLabelBinding>>(
    R.layout.item_detail_label,
    data
) {
    override fun convert(
        holder: BaseDataBindingHolder<ItemLabelBinding>,
        item: String
    ) {
        val binding = holder.dataBinding ?: return
        binding.executePendingBindings()

        //设置内容
        binding.tvLabel.text = item
    }
}
