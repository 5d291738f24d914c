package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.canvas.CanvasApi
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.components.coverview.CoverApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.IAppletLoader
import com.syvonix.lib.applet.picker.PickerApi
import org.json.JSONObject

/**
 * The API calls of an applet's pages, by name: the page APIs registered here answer first; any
 * other name goes to the host's APIs (the runtime's own, else the host app's).
 */
class ApiContext(private val host: Host, private val loader: IAppletLoader?, private val storeConfig: FinStoreConfig) {

    private val apis = HashMap<String, BaseApi>()

    /** The runtime's own page APIs. */
    fun init() {
        register(PickerApi(host.activity))
        register(CanvasApi(host))
        register(CoverApi(host))
    }

    // The pages' APIs follow the applet's screen: its new intents, its going away and back, its results.
    fun onNewIntent(intent: android.content.Intent?) = apis.values.toSet().forEach { it.onNewIntent(intent) }

    fun onResume() = apis.values.toSet().forEach { it.onResume() }

    fun onPause() = apis.values.toSet().forEach { it.onPause() }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        val (api, callback) = waitingForResult.remove(requestCode) ?: return
        api.onActivityResult(requestCode, resultCode, data, callback)
    }

    /** The applet goes: its page APIs are dropped. */
    fun onDestroy() = apis.clear()

    private val waitingForResult = HashMap<Int, Pair<BaseApi, ICallback>>()

    fun register(api: BaseApi) {
        api.apis().forEach { apis[it] = api }
    }

    fun invoke(event: String, params: String?, callback: ICallback) {
        val own = apis[event]
        if (own == null) {
            host.invokeApi(event, params, true, callback)
            return
        }
        own.invoke(event, runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }, object : ICallback by callback {
            override fun startActivityForResult(intent: android.content.Intent, requestCode: Int) {
                waitingForResult[requestCode] = own to callback
                callback.startActivityForResult(intent, requestCode)
            }
        })
    }
}
