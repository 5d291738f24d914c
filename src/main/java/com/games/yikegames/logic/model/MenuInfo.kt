/*
 * Describes one entry by key, display name and a drawable resource id.
 */
package com.games.yikegames.logic.model

import androidx.annotation.DrawableRes

data class MenuInfo(
    var key: String,
    var name: String = "",
    @DrawableRes var logo: Int
)
