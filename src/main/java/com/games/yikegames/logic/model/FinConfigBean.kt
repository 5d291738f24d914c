/*
 * Groups seven nullable configuration strings, such as the API server and SDK key, with no
 * defaults, so every one must be passed.
 */
package com.games.yikegames.logic.model

data class FinConfigBean(
    var api_prefix: String?,
    var api_server: String?,
    var apm_server: String?,
    var crypt_type: String?,
    var fingerprint: String?,
    var sdk_key: String?,
    var sdk_secret: String?,
)
