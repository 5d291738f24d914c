/*
 * Holds a non-null click start value and two nullable durations, each defaulting to zero.
 */
package com.games.yikegames.logic.model

data class FinSAObject(
var clickStartNs: Long = 0L,
    var loadDurationNs: Long? = 0L,
    var playDurationNs: Long? = 0L,
)
