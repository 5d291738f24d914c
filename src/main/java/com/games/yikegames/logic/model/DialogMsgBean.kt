/*
 * Holds the confirm and cancel button texts, body and title of a dialog; implementing Serializable
 * lets it go through Java serialization.
 */
package com.games.yikegames.logic.model

import java.io.Serializable

data class DialogMsgBean(
    var tvConfirm: String = "",
    var tvCancel: String = "",
    var content: String = "",
    var title: String = "",
) : Serializable
