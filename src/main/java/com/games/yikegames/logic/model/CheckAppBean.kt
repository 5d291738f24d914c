package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * An app update offer. status_force "1" is a forced update; it follows upgrade_type unless given.
 */
data class CheckAppBean(
    var title: String = "",
    var version_name: String = "",
    var upgrade_type: String = "0",
    var content: String = "",
    var status_force: String = upgrade_type,
) : Serializable
