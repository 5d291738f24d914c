package com.games.yikegames.logic.model

/**
 * A page of games from the list endpoints. flag 1 with a banner adds a header to search results.
 */
data class PlayBean(
    var list: MutableList<GoodsBean> = ArrayList(),
    var page: Page? = null,
    var flag: Int = 0,
    var banner: BannerInfo? = null,
    var id: Int = 0,
) {
    data class Page(var current: Int = 1)

    data class BannerInfo(
        var style: String? = null,
        var width: Int? = null,
        var height: Int? = null,
        var img: String? = null,
        var link: String? = null,
    )
}
