/*
 * Wraps a single non-null Int follow_status, which has no default, so callers must supply it.
 */
package com.games.yikegames.logic.model

data class GameFollowBean(
    var follow_status:Int
)
