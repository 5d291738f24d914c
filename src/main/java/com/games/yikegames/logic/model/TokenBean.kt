package com.games.yikegames.logic.model

/**
 * The session token of a login; expire is saved beside it.
 */
data class TokenBean(var token: String = "", var expire: Long = 0L)
