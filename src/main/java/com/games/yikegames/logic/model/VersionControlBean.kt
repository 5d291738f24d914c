/*
 * Holds version and upgrade fields, all nullable with defaults, so an empty instance has
 * is_upgrade "0" and display_type 1.
 */
package com.games.yikegames.logic.model

data class VersionControlBean(
    var id: String? = "",
    var version_code: String? = "",
    var version_name: String? = "",
    var is_upgrade: String? = "0", //是否需要升级
    var upgrade_type: String? = "0",
    var title: String? = "",
    var content: String? = "",//升级版本内容
    var display_type: Int? = 1,
    var audit_payment_switch: Int? = 0,
)
