/*
 * Shows each MenuInfo as a logo, loaded from its drawable resource id, and a name in the
 * item_more_menu_normal layout. A row whose binding is null is left as inflated.
 */
package com.games.yikegames.ui.program.adapter

import app.binding.MenuItemBinding
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.games.yikegames.R
import com.games.yikegames.logic.model.MenuInfo

class MoreMenuNormalAdapter(data: MutableList<MenuInfo>) :
    BaseQuickAdapter<MenuInfo, BaseDataBindingHolder<MenuItemBinding>>(R.layout.item_more_menu_normal,data) {
    override fun convert(holder: BaseDataBindingHolder<MenuItemBinding>, item: MenuInfo) {
        val binding = holder.dataBinding
        binding?.ivLogo?.setImageResource(item.logo)
        binding?.tvName?.text = item.name
    }
}
