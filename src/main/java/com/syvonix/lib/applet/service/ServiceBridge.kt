package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/** Where the applet's service scripts run: a script handed here is run and its result returned. */
interface ServiceBridge {
    fun executeJavaScript(js: String, callback: ValueCallback<String>?)
}
