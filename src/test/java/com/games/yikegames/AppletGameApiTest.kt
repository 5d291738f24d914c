package com.games.yikegames

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.main.AppletHostManager
import com.syvonix.lib.applet.main.GameManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.JsInjector
import com.syvonix.lib.applet.service.j2v8.executor.V8AndroidExecutor
import com.syvonix.lib.applet.webview.WebKitWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A web game in its frame (its fonts, sub-packages and screen orientation, as its script calls them), an offline web applet's page, and the launch options the globals carry. */
@RunWith(RobolectricTestRunner::class)
class AppletGameApiTest {

    private fun sync(service: AppService, event: String, params: String) = JSONObject(service.bridge.callSync(event, params)!!)

    /** The data of the event [name] the game's frame [web] was sent last. */
    private fun heard(web: ShadowWebView, name: String): JSONObject {
        AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().startsWith("javascript:ServiceJSBridge.subscribeHandler('$name',") }
        return JSONObject(web.lastEvaluatedJavascript.substringAfter(",").substringBeforeLast(","))
    }

    /** The answer the frame [web] got for its call [callbackId]. */
    private fun answer(web: ShadowWebView, callbackId: Int): JSONObject {
        val prefix = "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,"
        AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().startsWith(prefix) }
        return JSONObject(web.lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")"))
    }

    @Test
    fun aWebGameRunsInItsFrameLoadsItsFontAndSubPackageAndTurnsTheScreenHearingTheTurn() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0030")
            val container = AppletHostManager.get(screen).getWebViewContainer()!!
            AppStart.idle(0) { container.isWebViewAttached }
            // The frame: the framework's game page, with the game's globals, on the platform's web view (no X5 core here), in the screen.
            assertTrue(container.webView.iWebView is WebKitWebView)
            assertTrue(container.webView.isShown)
            val web = shadowOf(container.webView.platform)
            val frame = web.lastLoadDataWithBaseURL
            assertTrue(frame.data.contains("window.injectHtml") && frame.data.contains("window.__fcjs_host_info = {\"apiServer\""))
            assertTrue(frame.baseUrl, frame.baseUrl.contains("/fa0030/") && frame.baseUrl.endsWith("/source/"))
            assertFalse(screen.host.stateManager.isLaunched())

            // The frame loaded: the applet has launched, game.json turns the screen, then game.js goes in.
            web.webViewClient.onPageFinished(container.webView.platform, frame.baseUrl)
            AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains("game.js") }
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
            assertTrue(web.lastEvaluatedJavascript.startsWith("javascript:window.injectHtml(document.body,"))
            assertTrue(screen.host.stateManager.isLaunched())

            // The game's calls: a sync API, an API answered through its callback, a sub-package whose load's end comes as an event.
            val game = web.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface
            val font = JSONObject(game.invokeSync("loadFontSync", "{\"path\":\"fonts/garden.ttf\"}")!!)
            assertEquals("loadFontSync:ok" to "garden", font.getString("errMsg") to font.getString("data"))
            assertEquals("loadFontSync:fail Font file not exists", JSONObject(game.invokeSync("loadFontSync", "{\"path\":\"fonts/none.ttf\"}")!!).getString("errMsg"))
            game.invokeAsync("createLoadSubPackageTask", "{\"moduleName\":\"levels\"}", "7")
            assertEquals("levels".hashCode() to "success", heard(web, "onLoadSubPackageTaskStateChange").let { it.getInt("loadTaskId") to it.getString("state") })
            game.invokeAsync("setDeviceOrientation", "{\"value\":\"portrait\"}", "8")
            assertEquals("setDeviceOrientation:ok", answer(web, 8).getString("errMsg"))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
            // The device turns; the screen takes the new configuration itself (its configChanges), and the game hears it.
            shadowOf(screen.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
            screen.onConfigurationChanged(Configuration(screen.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            assertEquals("landscape", heard(web, "onDeviceOrientationChange").getString("value"))
            // The screen closes: what it kept per screen lets it go, so a later ask makes anew.
            fun kept() = listOf(AppletHostManager.get(screen), GameManager.getInstance(screen), CanvasRegistry.getInstance(screen))
            val before = kept()
            AppletStart.lastScreen!!.pause().stop().destroy()
            assertTrue(before.zip(kept()).none { it.first === it.second })
        } finally {
            store.stop()
        }
    }

    @Test
    fun anOfflineWebAppletShowsItsPage() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fw0040")
            val container = screen.host.getOfflineWebPage()!!.getWebViewContainer()!!
            AppStart.idle(0) { container.isWebViewAttached }
            val web = shadowOf(container.webView.platform)
            assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.orEmpty().let { it.contains("/fw0040/") && it.endsWith("/source/index.html") })
            assertTrue(container.webView.isShown)
            // Its file comes from its package; its page loaded: the applet has launched.
            assertTrue(File(java.net.URI(web.lastLoadedUrl)).readText().contains("Garden Notes"))
            assertFalse(screen.host.stateManager.isLaunched())
            web.webViewClient.onPageFinished(container.webView.platform, web.lastLoadedUrl)
            AppStart.idle(0) { screen.host.stateManager.isLaunched() }
            assertTrue(screen.host.stateManager.isLaunched())
        } finally {
            store.stop()
        }
    }

    @Test
    fun theLaunchOptionsReachTheGlobalsAndAV8RuntimesInjectedGlobals() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val start = FinAppInfo.StartParams("pages/detail/detail.html", "level=3&mode=easy", null, null)
            val screen = AppletStart.startBehindTheCheck("fa0001", startParams = start)
            val host = screen.host
            val globals = sync(host.appService!!, "getGlobalVariables", "{}")
            val launch = JSONObject(globals.getString("_launchOption"))
            assertEquals("pages/detail/detail", launch.getString("path"))
            assertEquals("3" to "easy", launch.getJSONObject("query").let { it.getString("level") to it.getString("mode") })

            // A V8 runtime on its own thread (the engine's native library isn't there: its load fails and is logged).
            val ready = CountDownLatch(1)
            lateinit var runtime: V8
            val executor = object : V8AndroidExecutor(screen) {
                override fun setupV8(v8: V8) {
                    JsInjector.injectIntoV8(screen, v8, 10, false, host.finAppInfo.startParams, host.appConfig, null, JSONObject())
                    runtime = v8
                    ready.countDown()
                }
            }
            executor.start()
            assertTrue(ready.await(20, TimeUnit.SECONDS))
            listOf("__fcjs_user_data_path", "_launchOption", "__pageCountLimit", "__networkStatus", "isNewCanvasSupported", "__ext_user_info")
                .forEach { assertTrue(it, runtime.contains(it)) }
            assertFalse(runtime.contains("__fcjs_menuButtonBoundingClientRect")) // no menu button was handed in
            executor.shutdown()
        } finally {
            store.stop()
        }
    }
}
