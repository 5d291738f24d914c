/*
 * Groups privacy, user and share strings, which default to empty, with a required list of
 * CheckAppBean.
 */
package com.games.yikegames.logic.model

data class InitBean(
    var privacy : String = "" ,
    var user: String = "",
    var share: String = "",
    var edition: List<CheckAppBean>
)
