/*
 * Serializable title and content holder; hiddenTitleBar alone is non-nullable, defaulting to
 * false.
 */
package com.games.yikegames.logic.model

import java.io.Serializable

data class WebBean(
    var title: String? = "",
    var content: String? = "",
    var hiddenTitleBar: Boolean = false
) : Serializable
