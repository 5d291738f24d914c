package com.syvonix.lib.applet.rest.model

/** The applet server's reply envelope: data, or an error code and message. */
class ApiResponse<T>(
    var data: T? = null,
    var errcode: String? = null,
    var error: String? = null
)

/** Which privacy notice an applet shows, as the applet server answers it. */
class PrivacySetting(var appId: String? = null, var setting: String? = null) {
    /** How often the applet's scopes are asked for, by permission id. */
    var privacyPermission: List<PrivacyPermission>? = null
}

/** A scope's rule in the applet's privacy settings: asked once (1), or each time (2). */
class PrivacyPermission(var permissionId: String = "", var requestType: Int = 0) {
    fun requestOnce() = requestType == 1
    fun alwaysRequest() = requestType == 2
}

/** Login pages of an applet linked to a WeChat account. */
class WechatLoginInfo(var phoneUrl: String? = null, var profileUrl: String? = null, var wechatOriginId: String? = null)
