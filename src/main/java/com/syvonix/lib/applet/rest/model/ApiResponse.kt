package com.syvonix.lib.applet.rest.model

/** The applet server's reply envelope: data, or an error code and message. */
class ApiResponse<T>(
    var data: T? = null,
    var errcode: String? = null,
    var error: String? = null
)

/**
 * Which privacy notice an applet shows, as the applet server answers it, and per permission
 * whether the user is asked for it each time ("always") or once.
 */
class PrivacySetting(var appId: String? = null, var setting: String? = null, var privacyPermission: List<PrivacyPermission>? = null) {
    class PrivacyPermission(var permissionId: String = "", var requestType: String? = null) {
        fun alwaysRequest() = requestType == "always"
        fun requestOnce() = requestType == "once"
    }
}

/** Login pages of an applet linked to a WeChat account. */
class WechatLoginInfo(var phoneUrl: String? = null, var profileUrl: String? = null, var wechatOriginId: String? = null)
