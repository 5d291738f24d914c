package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * A game as the list endpoints return it. Screens also use it for placeholder rows: id
 * Int.MIN_VALUE marks an ad slot and 0x7FFFFFFE the video tile.
 */
data class GoodsBean(
    var id: Int = 0,
    var code: String = "",
    var type: Int = 0,
    var sort: Int = 0,
    var name: String? = null,
    var name_en: String? = null,
    var title: String? = null,
    var mtitle: String? = null,
    var logo: String? = null,
    var cover: String? = null,
    var realLogo: String? = null,
    var realCoverH: String? = null,
    var realCoverV: String? = null,
    var slider: List<String>? = null,
    var remark: String? = null,
    var link: String? = null,
    var appId: String? = null,
    var screen: Int = 0,
    var cid: String? = null,
    var mid: List<String>? = null,
    var group_name: List<String>? = null,
    var mark: MutableList<String>? = null,
    var channel: String? = null,
    var multlang: String? = null,
    var adseq: String? = null,
    var num_read: String? = null,
    var num_score: String? = null,
    var numclick_des: String? = null,
    var ytblink: String? = null,
    var state_web: String? = null,
    var game_engine: String? = null,
    var is_favor: Int = 0,
    var follow: Int = 0,
    // Set by the screens before a click is reported
    var gaSource: String? = null,
    var gaParams: String? = null,
    var shenceParams: ShenceDetailBean? = null,
) : Serializable
