/*
 * Carries one feedback entry; every field is a nullable string defaulting to empty.
 */
package com.games.yikegames.logic.model

data class FeedBackBean(
    var code: String? = "",
    var ctype: String? = "",
    var contact: String? = "",
    var content: String? = "",
    var covers: String? = "",
)
