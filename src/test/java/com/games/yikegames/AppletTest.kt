package com.games.yikegames

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import app.session.AppStorage
import app.util.ConfigSdkManager
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.google.gson.Gson
import com.games.yikegames.ui.mine.activity.SettingActivity
import com.games.yikegames.uitl.MiniProgramHelper
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.games.yikegames.logic.model.FinConfigBean
import com.games.yikegames.uitl.FinAppUtil
import com.google.gson.JsonParser
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppManagerDispatchToRemote1
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.appletstore.AppletStore
import java.io.File

/** The applet runtime: starts from the app, its SDK-key check, and applets run behind it. */
@RunWith(RobolectricTestRunner::class)
class AppletTest {


    @Test
    fun theSplashOpensTheAppsOwnAppletAndTheStoreRefusesTheSdkKey() {
        val server = AppStart.server()
        val store = AppletStart.store()
        try {
            val config = JsonParser.parseString(File(System.getProperty("stubs.dir"), "server/data/config.json").readText()).asJsonObject
            config.getAsJsonObject("app_config").addProperty("type", "2")
            config.getAsJsonObject("app_config").addProperty("app_id", "fa0001")
            server.data().replace("config.json", config.toString())

            val screen = AppStart.launch()

            assertTrue(screen is FinAppHomeActivity)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fin_applet_error_page).visibility)
            assertEquals(
                screen.getString(R.string.fin_applet_sdk_init_fail),
                screen.findViewById<TextView>(R.id.fin_applet_error_message).text.toString()
            )
            val asked = store.requests().map { it.path }
            assertTrue(asked.toString(), asked.contains("runtime/sdk/verify"))
            assertTrue(asked.toString(), asked.none { it.startsWith("runtime/applet/") })
        } finally {
            store.stop()
            server.stop()
        }
    }

    @Test
    fun behindTheCheckTheStoresAppletDownloadsUnzipsAndOpensItsFirstPageAndASecondStartReusesThePackage() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()

            val first = AppletStart.startBehindTheCheck("fa0001")
            assertEquals("FinAppletPageLoadState", first.host.stateManager.getCurrentState().name)
            // The service script's start, as its bridge receives it.
            first.host.appService!!.bridge.send("serviceReady", "{}")
            assertEquals("FinAppletSuccessState", first.host.stateManager.getCurrentState().name)
            assertTrue(shadowOf(first.host.getCurrentPage()!!.pageCore.pageWebView.innerView).lastLoadedUrl.endsWith("/source/pages/index/index.html"))
            val states = first.host.stateManager.history()
            assertTrue(states.toString(), states.containsAll(listOf("FinAppletGetAppletInfoState", "FinAppletDownloadAppletState", "FinAppletUnzipAppletState", "FinAppletPageLoadState")))
            assertTrue(File(first.host.appConfig.getFrameworkDir(first), "service.html").isFile)
            val downloads = { store.requests().count { it.path.startsWith("runtime/applet/package/") } }
            assertEquals(1, downloads())

            val second = AppletStart.startBehindTheCheck("fa0001")
            assertEquals("FinAppletPageLoadState", second.host.stateManager.getCurrentState().name)
            assertEquals(1, downloads())

            val unknown = AppletStart.startBehindTheCheck("no-such-applet")
            assertEquals("FinAppletFailureState", unknown.host.stateManager.getCurrentState().name)
            assertEquals(View.VISIBLE, unknown.findViewById<View>(R.id.fin_applet_error_page).visibility)
        } finally {
            store.stop()
        }
    }

    @Test
    fun theHostAppsApisAreReachedByNameWhenTheAppletsServiceCallsThem() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val service = AppletStart.startBehindTheCheck("fa0001").host.appService!!
            val answered = { id: Int -> shadowOf(service.webView).lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.invokeCallbackHandler($id,") }

            // The calls as the service script makes them through its bridge.
            service.bridge.call("getAppVersionInfo", "{}", "7")
            AppStart.idle(0) { answered(7) }
            val reply = JSONObject(shadowOf(service.webView).lastEvaluatedJavascript.substringAfter("(7,").removeSuffix(")"))
            assertEquals(BuildConfig.VERSION_NAME, reply.getString("versionName"))
            assertEquals("getAppVersionInfo:ok", reply.getString("errMsg"))

            service.bridge.call("noSuchApi", "{}", "8")
            AppStart.idle(0) { answered(8) }
            assertTrue(shadowOf(service.webView).lastEvaluatedJavascript.contains("noSuchApi:fail"))
        } finally {
            store.stop()
        }
    }

    @Test
    fun thePageLayerOpensTheFirstPageAndTakesItsCallsEventsAndNavigation() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            val service = shadowOf(host.appService!!.webView)
            val first = host.getCurrentPage() as FullscreenPageView
            val page = shadowOf(first.pageCore.pageWebView.innerView)
            assertEquals("Puzzle Garden", first.navigationBar.getTitle())
            assertTrue(page.lastLoadedUrl.endsWith("/source/pages/index/index.html"))

            // The service starts after the page loaded: it hears the page's route then.
            host.appService!!.bridge.send("serviceReady", "{}")
            assertTrue(service.lastEvaluatedJavascript, service.lastEvaluatedJavascript.startsWith("ServiceJSBridge.subscribeHandler('onAppRoute',") &&
                service.lastEvaluatedJavascript.contains("\"openType\":\"appLaunch\""))

            // The page script's calls, as its bridge receives them: an API call is answered in the page, an event goes to the service.
            val bridge = page.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface
            bridge.invokeHandler("getAppVersionInfo", "{}", "3")
            AppStart.idle(0) { page.lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler(3,") }
            assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("\"versionName\":\"${BuildConfig.VERSION_NAME}\""))
            bridge.publishHandler("custom_event_tap", "{\"x\":1}", "[]")
            AppStart.idle(0) { service.lastEvaluatedJavascript.startsWith("ServiceJSBridge.subscribeHandler('custom_event_tap',{\"x\":1},${first.webViewId})") }

            // Navigation: a second page opens over the first with its query and title; its back button closes it.
            host.getPageManager()!!.navigateTo("pages/detail/detail?id=7")
            val second = host.getCurrentPage() as FullscreenPageView
            assertEquals(2, host.getPageManager()!!.pages().size)
            assertTrue(shadowOf(second.pageCore.pageWebView.innerView).lastLoadedUrl.endsWith("/source/pages/detail/detail.html?id=7"))
            assertEquals("Garden Detail", second.navigationBar.getTitle())
            assertTrue(service.lastEvaluatedJavascript.contains("\"openType\":\"navigateTo\""))
            second.navigationBar.backButton.performClick()
            assertSame(first, host.getCurrentPage())
            assertEquals(1, host.rootLayout().childCount)
            assertTrue(service.lastEvaluatedJavascript.contains("\"openType\":\"navigateBack\""))
        } finally {
            store.stop()
        }
    }

    @Test
    fun aScanInTheSettingsOpensTheScannedAppletAndTheStoreRefusesTheSdkKey() {
        val server = AppStart.server()
        val store = AppletStart.store()
        try {
            val main = AppStart.launch()
            // The app's next start (a new process) sets the applet SDK up from the config the first one stored.
            APP.isInitMiniProgram = false
            ConfigSdkManager.getInstance().init()
            SettingActivity.start(main)
            val settings = Robolectric.buildActivity(SettingActivity::class.java, AppStart.nextStarted()).setup().get()

            // The camera permission granted, as the device answers: the scan starts in the zxing package's capture screen.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            settings.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
            val scan = shadowOf(settings).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)

            // The scanned text, an applet's id, comes back: the runtime starts it, the store refuses the SDK key, the error page shows.
            shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "fa0001"))
            val open = generateSequence { AppStart.nextStarted() }.first { it.component?.className == FinAppHomeActivity::class.java.name }
            val screen = Robolectric.buildActivity(FinAppHomeActivity::class.java, open).setup().get()
            assertEquals("fa0001", screen.appId)
            assertEquals(screen.getString(R.string.fin_applet_sdk_init_fail), screen.findViewById<TextView>(R.id.fin_applet_error_message).text.toString())
            assertTrue(store.requests().any { it.path == "runtime/sdk/verify" })
        } finally {
            store.stop()
            server.stop()
        }
    }

    @Test
    fun playingAnAppletGameFromItsDetailPageReachesTheRuntimeAndTheStoreRefusesTheSdkKey() {
        val server = AppStart.server()
        val store = AppletStart.store()
        try {
            // The server's game, with an applet id: an applet game, opened on its detail page.
            val game = JsonParser.parseString(File(System.getProperty("stubs.dir"), "server/data/games.json").readText()).asJsonArray
                .map { it.asJsonObject }.first { it.get("code").asString == "g002" }.apply { addProperty("appId", "fa0001") }
            // A first run: nothing stored, the SDK is set up once the splash has the config.
            APP.isInitMiniProgram = false
            val main = AppStart.launch()
            DetailMiddleActivity.start(main, Gson().fromJson(game, GoodsBean::class.java))
            val detail = Robolectric.buildActivity(DetailMiddleActivity::class.java, AppStart.nextStarted()).setup().get()
            ShadowLog.clear()

            detail.findViewById<View>(R.id.tag_text).performClick()
            // The game's callback hears the refusal (the page's own failure path logs it); a game opens no applet screen.
            AppStart.idle(0) { ShadowLog.getLogs().any { it.msg.contains("小组件加载失败") } }
            assertTrue(store.requests().any { it.path == "runtime/sdk/verify" })
            assertTrue(store.requests().none { it.path.startsWith("runtime/applet/") })
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            store.stop()
            server.stop()
        }
    }

    @Test
    fun theAppsLoadingContentCoversTheAppletUntilItsHandlerCompletesTheLoading() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            // The app's game cache marks the applet's game as a Unity game, and the applet process's start registers the app's hooks.
            AppStorage.saveString("appid_game_info", """{"fa0001":{"code":"g009","isUnity":true,"game_title":"Puzzle Garden"}}""")
            MiniProgramHelper.init(RuntimeEnvironment.getApplication())

            val screen = AppletStart.startBehindTheCheck("fa0001")
            AppStart.idle(0) { screen.host.getCurrentPage() != null }
            val loading = screen.findViewById<View>(R.id.fin_applet_loading_page)
            assertEquals(View.VISIBLE, loading.visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.container_loading_view).visibility)

            // The app's content ends the loading when its wait is over (its handler's onComplete).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertEquals(View.GONE, loading.visibility)
        } finally {
            store.stop()
        }
    }
}
