/*
 * Holds two string ids and paging values, page starting at 1 and limit 20.
 */
package com.games.yikegames.logic.model

data class MarkBean(
    var ruleId: String = "",
    var id: String = "",
    var page: Int = 1,
    var limit: Int = 20,
    var isLoadMore: Boolean? = false
)
