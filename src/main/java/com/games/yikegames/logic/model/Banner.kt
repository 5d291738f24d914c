package com.games.yikegames.logic.model

/**
 * A home banner: url is the image or video shown, link where a click goes, step_times the loop
 * time in seconds (0 stops the loop).
 */
data class Banner(
    var name: String? = null,
    var url: String? = null,
    var link: String? = null,
    var isVideo: Boolean = false,
    var step_times: Long = 0L,
    var game_code: String? = null,
    var game_name: String? = null,
    var shenceType: String = "",
)
