package com.syvonix.lib.applet.model

/** An applet start as a QR code or an encrypted link names it, once the applet server read it. */
class StartAppletDecryptInfo(
    var type: String? = null,
    var apiServer: String? = null,
    var appId: String? = null,
    var codeId: String? = null,
    var sequence: Int? = null,
    var isFromManager: Boolean = false
)
