package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * The game being played, built from a GoodsBean (transformGameBean) and kept in the game cache.
 * compressed is the H5 url; images holds the slider urls joined with "|".
 */
data class GamesBean(
    var game_title: String = "",
    var logo: String = "",
    var images: String = "",
    var cover: String = "",
    var video: String = "",
    var game_describe: String = "",
    var icon: String = "",
    var game_intro: String = "",
    var screen: Int = 0,
    var id: Int = 0,
    var code: String = "",
    var state: Int = 0,
    var follow: Int = 0,
    var compressed: String = "",
    var game_type: MutableList<String> = ArrayList(),
    var isLocal: Boolean = false,
    var isCached: Boolean = false,
    var appId: String? = null,
    var num_read: String? = null,
    var num_score: String? = null,
    var ytblink: String? = null,
    var shence: ShenceDetailBean? = null,
    var isUnity: Boolean = false,
) : Serializable {
    // screen 0 is landscape, any other value portrait
    val isPortrait: Boolean get() = screen != 0

    @JvmName("isPortraitCall")
    fun isPortrait() = isPortrait
}
