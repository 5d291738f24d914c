/*
 * Holds one hot entry as an integer id, a status string and a title string.
 */
package com.games.yikegames.logic.model

data class HotBean(
    val id: Int,
    val game_hot_status :String,
    val game_title:String
)
