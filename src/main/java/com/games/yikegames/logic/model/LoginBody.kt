/*
 * Immutable pair of an access token string and a type string.
 */
package com.games.yikegames.logic.model

data class LoginBody(
    val accessToken: String,
    val type: String
)
