/*
 * One id, name and url entry, used as an element of VideoCateBean.sParams.
 */
package com.games.yikegames.logic.model

data class VideoParamsBean(
    var id: String? = "",
    var name: String? = "",
    var url: String? = ""
)
