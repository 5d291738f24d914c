package com.syvonix.lib.applet.model

/** What is unzipped in an applet's source folder, so an unchanged applet is not unzipped again. */
class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String?,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
