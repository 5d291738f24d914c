/*
 * Video category fields with defaults; sParams, a list of VideoParamsBean entries, stays null
 * unless set.
 */
package com.games.yikegames.logic.model

data class VideoCateBean(
    var name: String? = "",
    var state: String? = "1",
    var url: String? = "",
    var index: Int? =  0,
    var ad_index: Int? =  5,
    var show_banner: String? =  "1",
    var source: String? =  "1",
    var sParams: List<VideoParamsBean>? = null
)
