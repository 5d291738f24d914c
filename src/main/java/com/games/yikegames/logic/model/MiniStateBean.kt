/*
 * Pairs a state event string with an appId, which must always be supplied.
 */
package com.games.yikegames.logic.model

data class MiniStateBean(
    var stateEvent: String = "",
    var appId: String
)
