package com.syvonix.lib.applet.rest.model

/** The applet server's reply envelope: data, or an error code and message. */
class ApiResponse<T>(
    var data: T? = null,
    var errcode: String? = null,
    var error: String? = null
)

/** Which privacy notice an applet shows, as the applet server answers it. */
class PrivacySetting(var appId: String? = null, var setting: String? = null)

/** Login pages of an applet linked to a WeChat account. */
class WechatLoginInfo(var phoneUrl: String? = null, var profileUrl: String? = null, var wechatOriginId: String? = null)
