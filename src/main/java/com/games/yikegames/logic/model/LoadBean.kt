/*
 * Carries a visibility flag, true by default, and a message that defaults to empty.
 */
package com.games.yikegames.logic.model

data class LoadBean (
    var isShow:Boolean = true,
    var message:String = ""
    )
