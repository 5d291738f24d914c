package com.syvonix.lib.applet.rest.model

/** One sub-package of an applet. */
class Package(
    var name: String? = null,
    var root: String? = null,
    var fileMd5: String? = null,
    var ftpkgSha256: String? = null,
    var ftpkgUrl: String? = null,
    var url: String? = null
)
