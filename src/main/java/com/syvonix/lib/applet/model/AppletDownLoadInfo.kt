package com.syvonix.lib.applet.model

/** The outcome of downloading one applet ahead of its start. */
class AppletDownLoadInfo(val appId: String, val success: Boolean, val needUpdate: Boolean)
