package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.canvas.CanvasApi
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.j.cover.CoverApi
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

    fun register(api: BaseApi) {
        api.apis().forEach { apis[it] = api }
    }

    fun invoke(event: String, params: String?, callback: ICallback) {
        val own = apis[event]
        if (own == null) {
            host.invokeApi(event, params, true, callback)
            return
        }
        own.invoke(event, runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }, callback)
    }
}
