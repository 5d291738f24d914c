package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcResult
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.IAppletLoader
import org.json.JSONObject

/**
 * Routes an applet's API calls by name: the runtime's own APIs registered here answer first, and
 * any other name goes to the host app's process, whose registered APIs (FinAppClient's
 * extensionApiManager) answer it or refuse an unknown name.
 */
class ApisManager(private val host: Host, private val loader: IAppletLoader?, private val storeConfig: FinStoreConfig) {

    private val apis = HashMap<String, BaseApi>()

    fun register(api: BaseApi) {
        api.apis().forEach { apis[it] = api }
    }

    private val jsBridge by lazy { com.syvonix.lib.applet.jsbridge.JsBridge(host) }

    /** The runtime's own APIs, each by the names its apis() returns. */
    fun init() {
        listOf(
            com.syvonix.lib.applet.api.ui.WebViewUrlSyncApi(host, jsBridge), com.syvonix.lib.applet.api.ui.TabBarApi(host),
            com.syvonix.lib.applet.api.ui.PageScrollApi(host), com.syvonix.lib.applet.api.ui.AlertModule(host),
            com.syvonix.lib.applet.api.ui.KeyboardModule(host), com.syvonix.lib.applet.api.ui.ButtonModule(host),
            com.syvonix.lib.applet.api.navigation.NavigateApi(host),
            com.syvonix.lib.applet.api.navigation.AuthorizeApi(host.activity), com.syvonix.lib.applet.api.restart.RestartMiniProgramApi(host),
            com.syvonix.lib.applet.api.media.InvokeNativeViewTaskApi(host)
        ).forEach { register(it) }
    }

    /** A synchronous call: the answer of the API registered for [event], null when none answers it at once. */
    fun invokeSync(event: String, params: String?): String? =
        (apis[event] as? SyncApi)?.invoke(event, runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() })

    fun invoke(event: String, params: String?, callback: ICallback) {
        val json = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        val own = apis[event]
        if (own != null) {
            own.invoke(event, json, callback)
            return
        }
        host.invokeAidlServerApi("invokeExtensionApi") {
            invokeExtensionApi(host.appId, event, json.toString(), object : IpcResult.Stub() {
                override fun onSuccess(result: String?) = callback.onSuccess(parse(result))
                override fun onFailure(code: Int, message: String?) = callback.onFail(JSONObject().put("message", message))
            })
            null
        }
    }

    private fun parse(result: String?): JSONObject = runCatching { JSONObject(result ?: "{}") }.getOrElse { JSONObject() }
}
