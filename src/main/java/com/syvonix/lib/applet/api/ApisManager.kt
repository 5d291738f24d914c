package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.domainparams.HtmlParamsApi
import com.syvonix.lib.applet.api.nfc.NfcApi
import com.syvonix.lib.applet.api.share.FinstoreConfigApi
import com.syvonix.lib.applet.api.share.ShareAppMessageApi
import com.syvonix.lib.applet.api.share2.ShareMenuApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoModule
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

    init {
        // Share menu, store config, supervise info, domain params, NFC.
        listOf(ShareMenuApi(host), FinstoreConfigApi(host), ShareAppMessageApi(host), SuperviseInfoModule(host), HtmlParamsApi(host.activity, host), NfcApi(host)).forEach(::register)
    }

    fun register(api: BaseApi) {
        api.apis().forEach { apis[it] = api }
    }

    fun onNewIntent(intent: Intent?) = apis.values.toSet().forEach { it.onNewIntent(intent) }

    fun onResume() = apis.values.toSet().forEach { it.onResume() }

    fun onPause() = apis.values.toSet().forEach { it.onPause() }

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
                // An API's failure answer (a JSON object) reaches the applet as it is; else its message.
                override fun onFailure(code: Int, message: String?) =
                    callback.onFail(runCatching { JSONObject(message!!) }.getOrElse { JSONObject().put("message", message) })
            })
            null
        }
    }

    private fun parse(result: String?): JSONObject = runCatching { JSONObject(result ?: "{}") }.getOrElse { JSONObject() }
}
