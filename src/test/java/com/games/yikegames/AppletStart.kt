package com.games.yikegames

import android.content.ComponentName
import android.content.Intent
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.FinConfigBean
import com.games.yikegames.uitl.FinAppUtil
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManagerDispatchToRemote1
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.appletstore.AppletStore

/** Shared steps of the applet runtime's tests: the store replacement, the SDK's set-up, and a start behind its checks. */
object AppletStart {

    /** The applet store replacement, on the port of the applet.store.url setting. */
    fun store(): AppletStore = AppletStore.start(java.net.URI(System.getProperty("applet.store.url")).port)

    /** The SDK set up as the app does it (with its host APIs), and the device's binding of the runtime's service. */
    fun initAndBindTheRuntimesService() {
        val app = RuntimeEnvironment.getApplication()
        APP.isInitMiniProgram = false // each test is a fresh process: the SDK is set up with its application
        FinAppUtil.initFinApp(app, FinConfigBean("", System.getProperty("applet.store.url"), "", "MD5", "", "YOUR_APPLET_SDK_KEY", "YOUR_APPLET_SDK_SECRET"))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FinAppAIDLService::class.java),
            Robolectric.setupService(FinAppAIDLService::class.java).onBind(Intent())
        )
    }

    /** The step after the SDK's checks, as FinAppManager takes it: the store starts the applet (or native game), whose screen then loads it. */
    fun startBehindTheCheck(appId: String, gameType: IFinAppletRequest.GameType? = null, startParams: FinAppInfo.StartParams? = null, appType: String = "release"): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val finStore = FinStores(app, FinAppClient.finAppConfig!!).getDefaultFinStore()!!
        val request = IFinAppletRequest.fromAppId(appId).apply { if (gameType != null) this.gameType = gameType }
        if (startParams != null) request.setStartParams(startParams, null)
        finStore.startApplet(app, appId, appId, -1, appType, R.string.fin_applet_app_id_is_invalid,
            FinAppManagerDispatchToRemote1(app, request.toFinAppInfo().also { it.appType = appType; it.codeId = appId }, finStore, request, null, null))
        lastScreen = Robolectric.buildActivity(FinAppHomeActivity::class.java, AppStart.nextStarted()).setup()
        val screen = lastScreen!!.get()
        // A device's activity context has a display (a game engine reads its refresh rate); Robolectric's lacks one.
        val base = screen.baseContext
        ReflectionHelpers.setField(base, "mContextType", ReflectionHelpers.getStaticField<Int>(base.javaClass, "CONTEXT_TYPE_ACTIVITY"))
        // A page applet waits for its page's load; a web game or an offline web applet, which has no page, for its files.
        var synced = false
        screen.host.whenSynced { synced = true }
        if (gameType == null) AppStart.idle(0) {
            (synced && screen.host.finAppInfo.let { it.isGame || it.isOfflineWeb }) ||
                screen.host.stateManager.getCurrentState().name.let { it == "FinAppletPageLoadState" || it == "FinAppletFailureState" }
        }
        return screen
    }

    /** [test] on the store's applet fa0001, started behind the SDK's checks, with its host and service. */
    fun launched(test: (AppHost, AppService) -> Unit) {
        val store = store()
        try {
            initAndBindTheRuntimesService()
            val host = startBehindTheCheck("fa0001").host
            test(host, host.appService!!)
        } finally {
            store.stop()
        }
    }

    internal var callbackId = 100

    /** The lifecycle of the screen started last (its going to the background and back). */
    internal var lastScreen: org.robolectric.android.controller.ActivityController<FinAppHomeActivity>? = null
}

/** The platform web view a runtime web view runs on here (no X5 core loads). */
val FinWebView.platform: android.webkit.WebView get() = innerView as android.webkit.WebView

/** The service script's call of the API [name] with [params]; its callback id. */
fun AppService.send(name: String, params: String = "{}"): Int = (++AppletStart.callbackId).also { bridge.call(name, params, it.toString()) }

/** The answer the runtime sends back to the script for its call [callbackId]. */
fun AppService.answer(callbackId: Int): JSONObject {
    val prefix = "ServiceJSBridge.invokeCallbackHandler($callbackId,"
    AppStart.idle(0) { shadowOf(webView.platform).lastEvaluatedJavascript.orEmpty().startsWith(prefix) }
    return JSONObject(shadowOf(webView.platform).lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")"))
}
