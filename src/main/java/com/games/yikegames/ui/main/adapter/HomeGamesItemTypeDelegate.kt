/*
 * Maps each CategoryBean to a home list item type: rules 4 and 6 take priority, and otherwise
 * style_type picks the view type, with anything unmatched getting -1.
 */
package com.games.yikegames.ui.main.adapter

import com.blankj.utilcode.util.ObjectUtils
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.games.yikegames.logic.model.CategoryBean

class HomeGamesItemTypeDelegate internal constructor():
    BaseMultiTypeDelegate<CategoryBean>() {
    override fun getItemType(data: List<CategoryBean>, position: Int): Int {
        val bean = data[position]
        //单独处理规则 4 6，其余规则按 style_type 处理
        if (ObjectUtils.isNotEmpty(bean.rule)){
            // Any other non-empty rule falls through to style_type; for example, rule 2 with
            // style_type 3 yields 11.
            when(bean.rule){
                "4" -> return 5
                "6" -> return 11
            }
        }
        if (ObjectUtils.isNotEmpty(bean.style_type)){
            return when(bean.style_type){
                "-1" -> 1
                "-2" -> 10
                "1" -> 2
                "2" -> 3
                "3" -> 11
                "4" -> 4
                "5" -> 12
                "6" -> 13
                "7" -> 14
                "8" -> 15
                else -> -1
            }
        }
        return -1
    }
}
