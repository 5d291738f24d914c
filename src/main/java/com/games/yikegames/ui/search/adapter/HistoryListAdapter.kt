/*
 * Lists history strings, one per row, setting each into tvHistory of item_history_list. Pending
 * bindings run before the text is set, and a null binding leaves the row untouched.
 */
package com.games.yikegames.ui.search.adapter

import app.binding.HistoryItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R

/**
 * 历史记录
 */
class HistoryListAdapter(data: MutableList<String>) :
    BaseQuickAdapter<String, BaseDataBindingHolder<HistoryItemBinding>>(
        R.layout.item_history_list, data
    ) {
    override fun convert(holder: BaseDataBindingHolder<HistoryItemBinding>, item: String) {
        val binding = holder.dataBinding
        binding?.executePendingBindings()
        binding?.tvHistory?.text = item
    }
}
