package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.Error
import java.util.WeakHashMap

/**
 * A web game's runtime in its screen. Its game frame (main/home's WebViewContainer) is not in this
 * build, so a web game's start fails its load with the code's "framework failed" error, and what is
 * sent to its service is answered with nothing.
 */
class WebGameManager private constructor(private val activity: FinAppHomeActivity) {

    fun start() = activity.host.stateManager.onFailure(
        Error(13009, "", activity.getString(R.string.fin_applet_framework_load_failed)), false
    )

    fun sendToServiceJSBridge(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) =
        callback?.onReceiveValue(null)

    companion object {
        private val managers = WeakHashMap<FinAppHomeActivity, WebGameManager>()

        @JvmStatic
        fun get(activity: FinAppHomeActivity): WebGameManager = synchronized(managers) {
            managers.getOrPut(activity) { WebGameManager(activity) }
        }
    }
}
