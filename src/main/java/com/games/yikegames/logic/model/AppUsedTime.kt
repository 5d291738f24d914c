package com.games.yikegames.logic.model

/**
 * One stretch of app use, stored in a list by AppStorage until its duration is uploaded.
 */
data class AppUsedTime(
    var id: Int = 0,
    var duration: Long = 0L,
    var isUpload: Boolean = false,
    var finish: Boolean = false,
) {
    val isFinish: Boolean get() = finish
}
