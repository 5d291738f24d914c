/*
 * Shows GoodsBean items as a name and a logo image in item_pemula_game. The constructor passes no
 * data, so items must be supplied through the base adapter's data methods.
 */
package com.games.yikegames.ui.search.adapter

import app.binding.PemulaGameItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.uitl.ImageLoader2

class PemulaGameAdapter protected constructor() :
    BaseQuickAdapter<GoodsBean, BaseDataBindingHolder<PemulaGameItemBinding>>(
        R.layout.item_pemula_game
    ) {
    override fun convert(holder: BaseDataBindingHolder<PemulaGameItemBinding>, item: GoodsBean) {
        val binding = holder.dataBinding
        binding?.executePendingBindings()
        // The name view is marked selected on every bind, whatever the item.
        binding?.tvName?.isSelected = true
        binding?.tvName?.text = item.name
        // The logo load is skipped when the row has no binding.
        binding?.let { ImageLoader2.loadPlain(it.ivGameHead, item.logo) }
    }

}
