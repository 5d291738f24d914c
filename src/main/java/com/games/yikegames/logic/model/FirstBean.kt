/*
 * Pairs a required source URL with a file path; only jumpUrl defaults to empty.
 */
package com.games.yikegames.logic.model

data class FirstBean(
    var sourceUrl: String?,
    var filePath: String?,
    var jumpUrl: String? = "",
    )
