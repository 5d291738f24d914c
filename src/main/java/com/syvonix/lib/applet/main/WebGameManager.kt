package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import java.util.WeakHashMap

/**
 * A web game's runtime in its screen. Its game frame (main/home's WebViewContainer) is not in this
 * build: a web game runs its service (AppHost.bindGame) without a frame, and what is sent to the
 * game's service goes to that service.
 */
class WebGameManager private constructor(private val activity: FinAppHomeActivity) {

    fun start() = Unit

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) =
        activity.host.appService?.sendToServiceJSBridge(event, params, viewId, callback) ?: callback?.onReceiveValue(null)

    companion object {
        private val managers = WeakHashMap<FinAppHomeActivity, WebGameManager>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): WebGameManager = synchronized(managers) {
            managers.getOrPut(activity) { WebGameManager(activity) }
        }
    }
}
