package com.syvonix.lib.applet.rest.model

/** A framework (base library) version as the applet server describes it. */
data class FrameworkInfo(
    var version: String = "",
    var downMd5: String? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var url: String? = null,
    var password: String? = null
)
