/*
 * Describes one feedback image by check, remote and local URL, with isAdd true by default.
 */
package com.games.yikegames.logic.model

data class FeedBackImgBean(
    var check: String? = "",
    var remoteUrl: String? = "",
    var localUrl: String? = "",
    var isAdd: Boolean = true,
)
