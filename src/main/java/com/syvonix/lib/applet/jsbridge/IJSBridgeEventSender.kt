package com.syvonix.lib.applet.jsbridge

import android.webkit.ValueCallback

/**
 * Sends events to the scripts of a web view: the page's (FinChatJSBridge) or the service's
 * (ServiceJSBridge) subscribeHandler gets the event's name, data and the sending view's id.
 */
interface IJSBridgeEventSender {

    fun getViewHash(): Int

    fun executeJavaScript(script: String?, resultCallback: ValueCallback<String>?)

    fun sendToPageJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) =
        executeJavaScript(subscribe("FinChatJSBridge", event, data, viewId), valueCallback)

    fun sendToWebJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) =
        executeJavaScript(subscribe("FinChatJSBridge", event, data, viewId), valueCallback)

    fun sendToServiceJSBridge(event: String?, data: String?, viewId: Int?, valueCallback: ValueCallback<String>?) =
        executeJavaScript(subscribe("ServiceJSBridge", event, data, viewId), valueCallback)

    companion object {
        /** The script that hands [bridge]'s subscribeHandler the event [event]. */
        fun subscribe(bridge: String, event: String?, data: String?, viewId: Int?): String =
            "javascript:$bridge.subscribeHandler('${event.orEmpty()}',${data ?: "{}"},${viewId ?: 0})"
    }
}
