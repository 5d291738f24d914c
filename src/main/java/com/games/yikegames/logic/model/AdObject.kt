package com.games.yikegames.logic.model

/**
 * What an ad close callback hands on: the ad network that served it.
 */
data class AdObject(var networkName: String? = null)
