package com.games.yikegames.logic.model

/**
 * The payment channel for this user: type "1" web checkout, "2" Google Play.
 */
data class PayMethodBean(var type: String? = null)
