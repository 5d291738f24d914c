package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/** Where the applet's service scripts run: a script handed here is run and its result returned. */
interface ServiceBridge {
    fun executeJavaScript(js: String, callback: ValueCallback<String>?)

    /** The service's ServiceJSBridge.subscribeHandler gets [event] with its data and the sending view's id. */
    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) =
        executeJavaScript("ServiceJSBridge.subscribeHandler('$event',${params ?: "{}"},$viewId)", callback)
}
