/*
 * Lists feedback type strings, writing each one into tvType of the item_feedback_type_list layout.
 * Pending bindings are flushed first, and a row without a data binding is skipped.
 */
package com.games.yikegames.ui.search.adapter

import app.binding.FeedBackTypeItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R

class FeedBackTypeListAdapter(data:MutableList<String>) :
    BaseQuickAdapter<String, BaseDataBindingHolder<FeedBackTypeItemBinding>>(R.layout.item_feedback_type_list,data) {
    override fun convert(holder: BaseDataBindingHolder<FeedBackTypeItemBinding>, item: String) {
        val binding = holder.dataBinding
        binding?.executePendingBindings()
        binding?.tvType?.text = item
    }
}
