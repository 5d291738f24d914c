/*
 * Shows hot search strings as a numbered list in item_hot_list.
 */
package com.games.yikegames.ui.search.adapter

import app.binding.SingleTextBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R

/**
 * 热门列表
 */
class HotListAdapter(data: MutableList<String>) :
    BaseQuickAdapter<String, BaseDataBindingHolder<SingleTextBinding>>(
        R.layout.item_hot_list,
        data
    ){
    override fun convert(holder: BaseDataBindingHolder<SingleTextBinding>, item: String) {
        val binding = holder.dataBinding
        binding?.executePendingBindings()
        // The number is the row's layout position plus one. For example, position 0 with item
        // "abc" reads "1 abc", and position 4 reads "5 …".
        binding?.label?.text = "${holder.layoutPosition + 1} $item"
    }
}
