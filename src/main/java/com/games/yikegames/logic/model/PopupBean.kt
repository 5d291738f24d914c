package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * A home popup. type picks the action ("1" link, "2" category, "3" mark list, "4" rank) and
 * logic_type how often it shows.
 */
data class PopupBean(
    var url: String? = null,
    var type: String? = null,
    var logic_type: String? = null,
    var name: String? = null,
    var link: String? = null,
    var cate_id: Int? = null,
    var mark_id: Int? = null,
) : Serializable
