/*
 * Holds one mutable integer count that defaults to zero.
 */
package com.games.yikegames.logic.model

data class MainBean(
    var num: Int = 0
)
