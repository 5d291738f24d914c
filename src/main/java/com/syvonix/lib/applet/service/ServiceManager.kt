package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * The applet's service side as bridges other than the service's web view reach it (a native game's
 * runtime): their API calls go by name to the applet's APIs, and each answer goes back to the
 * calling bridge's callback.
 */
class ServiceManager(private val host: Host) {

    private val apisManager by lazy { ApisManager(host, null, host.getFinStoreConfig()) }

    val bridge = Bridge()

    inner class Bridge {
        /** Calls the API [event] names; its answer goes to [jsBridge]'s callback [Event.callbackId]. */
        fun publish(event: Event, jsBridge: IJSBridge) {
            host.activity.runOnUiThread {
                apisManager.invoke(event.name.orEmpty(), event.params, answer(event, jsBridge))
            }
        }

        /** No API answers synchronously here: the call is refused. */
        fun invokeSync(event: Event): String = JSONObject().put("errMsg", "${event.name}:fail not supported").toString()
    }

    private fun answer(event: Event, jsBridge: IJSBridge) = object : ICallback {
        override fun onSuccess(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "${event.name}:ok"))
        override fun onFail(result: JSONObject?) = reply((result ?: JSONObject()).put("errMsg", "${event.name}:fail"))
        override fun onFail() = reply(JSONObject().put("errMsg", "${event.name}:fail"))
        override fun getEvent(): Event = event
        override fun startActivity(intent: android.content.Intent) = host.activity.startActivity(intent)
        override fun startActivityForResult(intent: android.content.Intent, requestCode: Int) =
            host.activity.startActivityForResult(intent, requestCode)

        private fun reply(result: JSONObject) = jsBridge.callbackToGame(event.callbackId.orEmpty(), result.toString())
    }
}
