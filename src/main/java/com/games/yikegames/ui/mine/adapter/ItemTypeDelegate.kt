package com.games.yikegames.ui.mine.adapter

import com.blankj.utilcode.util.ObjectUtils
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.games.yikegames.logic.model.GoodsBean

class ItemTypeDelegate : BaseMultiTypeDelegate<GoodsBean>() {

    // Sentinel ids mark ad rows: MIN_VALUE for the banner row, MAX_VALUE for the native ad row
    override fun getItemType(list: List<GoodsBean>, position: Int): Int {
        val games = list[position]
        // Rows whose id is absent or has any other value get the ordinary game row type 6.
        if (ObjectUtils.isNotEmpty(games.id)) {
            if (games.id == Int.MIN_VALUE) return 10
            if (games.id == Int.MAX_VALUE) return -1
        }
        return 6
    }
}
