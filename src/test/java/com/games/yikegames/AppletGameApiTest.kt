package com.games.yikegames

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.JsInjector
import com.syvonix.lib.applet.service.j2v8.executor.V8AndroidExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A game applet's fonts and screen orientation, and the launch options its globals carry, as its service calls them. */
@RunWith(RobolectricTestRunner::class)
class AppletGameApiTest {

    private fun sync(service: AppService, event: String, params: String) = JSONObject(service.bridge.callSync(event, params)!!)

    /** The data of the event [name] the service was sent last. */
    private fun heard(service: AppService, name: String): JSONObject {
        AppStart.idle(0) { shadowOf(service.webView.platform).lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('$name',") }
        return JSONObject(shadowOf(service.webView.platform).lastEvaluatedJavascript.substringAfter(",").substringBeforeLast(","))
    }

    @Test
    fun aGameLoadsItsFontAndSubPackageAndTurnsTheScreenItsServiceHearingTheTurn() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0030")
            val service = screen.host.appService!!
            val font = sync(service, "loadFontSync", "{\"path\":\"fonts/garden.ttf\"}")
            assertEquals("loadFontSync:ok" to "garden", font.getString("errMsg") to font.getString("data"))
            assertEquals("loadFontSync:fail Font file not exists", sync(service, "loadFontSync", "{\"path\":\"fonts/none.ttf\"}").getString("errMsg"))
            assertEquals("getTextLineHeight:ok", sync(service, "getTextLineHeight", "{\"fontFamily\":\"garden\",\"fontSize\":20,\"text\":\"A\"}").getString("errMsg"))

            // A sub-package of its package loads by name: the call is answered at once, the load's end comes as an event.
            service.send("createLoadSubPackageTask", "{\"moduleName\":\"levels\"}")
            assertEquals("levels".hashCode() to "success", heard(service, "onLoadSubPackageTaskStateChange").let { it.getInt("loadTaskId") to it.getString("state") })

            assertEquals("setDeviceOrientation:ok", service.answer(service.send("setDeviceOrientation", "{\"value\":\"landscape\"}")).getString("errMsg"))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
            // The device turns; the screen takes the new configuration itself (its configChanges), and the game hears it.
            shadowOf(screen.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
            screen.onConfigurationChanged(Configuration(screen.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            assertEquals("landscape", heard(service, "onDeviceOrientationChange").getString("value"))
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
