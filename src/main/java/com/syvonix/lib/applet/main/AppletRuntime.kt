package com.syvonix.lib.applet.main

/** The running applet's parts as its containers reach them (AppHost.appletRuntime()). */
interface AppletRuntime {
    val webViewManager: WebViewManager
}
