package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.network.NetworkApi
import com.syvonix.lib.applet.api.performance.PerformanceApi
import com.syvonix.lib.applet.api.requestcache.RequestCacheApi
import com.syvonix.lib.applet.api.script.LoadJsFilesApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.subpackage.LoadSubPackageApi
import com.syvonix.lib.applet.api.vconsole.VConsoleApi
import com.syvonix.lib.applet.api.websocket.WebSocketApi
import com.syvonix.lib.applet.api.worker.WorkerApi
import android.content.Intent
import com.syvonix.lib.applet.api.domainparams.HtmlParamsApi
import com.syvonix.lib.applet.api.nfc.NfcApi
import com.syvonix.lib.applet.api.share.FinstoreConfigApi
import com.syvonix.lib.applet.api.share.ShareAppMessageApi
import com.syvonix.lib.applet.api.share.ShareMenuApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoModule
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiRouter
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

    private val routers = HashMap<String, ApiRouter>()

    private val jsBridge by lazy { com.syvonix.lib.applet.jsbridge.JsBridge(host) }

    /** The runtime's own APIs, each by the names its apis() returns, and its routers (sub-packages). */
    fun init() {
        listOf(
            StorageApi(host), RequestCacheApi(host), LoadJsFilesApi(host), VConsoleApi(host), PerformanceApi(host),
            NetworkApi(host), WebSocketApi(host), WorkerApi(host),
            ShareMenuApi(host), FinstoreConfigApi(host), ShareAppMessageApi(host), SuperviseInfoModule(host), HtmlParamsApi(host.activity, host), NfcApi(host),
            com.syvonix.lib.applet.api.ui.WebViewUrlSyncApi(host, jsBridge), com.syvonix.lib.applet.api.ui.TabBarApi(host),
            com.syvonix.lib.applet.api.ui.PageScrollApi(host), com.syvonix.lib.applet.api.ui.AlertModule(host),
            com.syvonix.lib.applet.api.ui.KeyboardModule(host), com.syvonix.lib.applet.api.ui.ButtonModule(host),
            com.syvonix.lib.applet.api.navigation.NavigateApi(host),
            com.syvonix.lib.applet.api.navigation.AuthorizeApi(host.activity), com.syvonix.lib.applet.api.restart.RestartMiniProgramApi(host),
            com.syvonix.lib.applet.api.media.InvokeNativeViewTaskApi(host),
            com.syvonix.lib.applet.api.media.InvokeLivePlayerTaskApi(host), com.syvonix.lib.applet.api.media.InvokeLivePusherTaskApi(host), com.syvonix.lib.applet.api.media.GetImageInfoApi(host),
            com.syvonix.lib.applet.api.media.ChooseImageApi(host, this),
            com.syvonix.lib.applet.api.userprofile.UserProfileApi(host), com.syvonix.lib.applet.api.location.LocationApi(host)
        ).forEach { register(it) }
        LoadSubPackageApi(host).let { router -> router.apis().forEach { routers[it] = router } }
        register(com.syvonix.lib.applet.api.globals.GlobalVariablesApi(host))
        // The game modules (fonts, the screen's orientation; a game's sub-packages), on the applet's screen.
        (host.activity as? com.syvonix.lib.applet.main.FinAppHomeActivity)?.let { screen ->
            inner += listOf(com.syvonix.lib.applet.api.game.FontModule(host), com.syvonix.lib.applet.api.game.GameConfigModule(screen))
            if (host.finAppInfo.isGame) inner += com.syvonix.lib.applet.api.game.SubpackageModule(screen)
        }
        inner.forEach { module -> module.apis().forEach { routers[it] = module }; module.onCreate() }
    }

    private val inner = mutableListOf<com.syvonix.lib.applet.interfaces.inner.IApiInner>()

    /** A sync API's answer (JSON text); an unknown or async-only name fails. */
    fun invokeSync(event: String, params: String?): String? {
        val api = apis[event] as? SyncApi
            ?: return routers[event]?.invokeSync(event, params ?: "{}") ?: apiFail(event, "not supported").toString()
        return api.invoke(event, runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() })
    }
    fun onNewIntent(intent: Intent?) = apis.values.toSet().forEach { it.onNewIntent(intent) }

    fun onResume() = apis.values.toSet().forEach { it.onResume() }.also { inner.forEach { it.onResume() } }

    fun onPause() = apis.values.toSet().forEach { it.onPause() }.also { inner.forEach { it.onPause() } }

    /** The APIs that started an activity for a result, by its request code, with their call's callback. */
    private val waitingForResult = HashMap<Int, Pair<BaseApi, ICallback>>()

    /** An API that starts a screen itself (not through its call's callback) waits here for its result, answering [callback]. */
    fun waitForResult(requestCode: Int, api: BaseApi, callback: ICallback) {
        waitingForResult[requestCode] = api to callback
    }

    /** The result of an activity an API started: that API hears it, and answers its call. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val (api, callback) = waitingForResult.remove(requestCode) ?: return
        api.onActivityResult(requestCode, resultCode, data, callback)
    }

    /** The applet goes: its APIs and routers are dropped. */
    fun onDestroy() {
        apis.clear()
        routers.clear()
    }

    fun invoke(event: String, params: String?, callback: ICallback) {
        val json = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        val own = apis[event]
        if (own != null) {
            own.invoke(event, json, object : ICallback by callback {
                override fun startActivityForResult(intent: Intent, requestCode: Int) {
                    waitingForResult[requestCode] = own to callback
                    callback.startActivityForResult(intent, requestCode)
                }
            })
            return
        }
        routers[event]?.let { return it.invokeAsync(event, json.toString(), callback) }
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
