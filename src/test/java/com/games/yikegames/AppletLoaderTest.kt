package com.games.yikegames

import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The applet's loader: what it tells the applet's service of its screen and what it takes from its pages. */
@RunWith(RobolectricTestRunner::class)
class AppletLoaderTest {

    @Test
    fun theScreenGoingToTheBackgroundAndBackAndConnectivityChangesAreToldToTheLaunchedAppletsServiceOnly() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0001")
            val service = shadowOf(screen.host.appService!!.webView)
            val screenLifecycle = AppletStart.lastScreen!!

            // Not launched yet (the service hasn't said it's ready): the service hears nothing of it.
            val before = service.lastEvaluatedJavascript
            screenLifecycle.pause().stop()
            AppStart.idle(2)
            assertEquals(before, service.lastEvaluatedJavascript)
            screenLifecycle.restart().resume()
            AppStart.idle(2)

            screen.host.appService!!.bridge.send("serviceReady", "{}")
            screenLifecycle.pause().stop()
            val background = { service.lastEvaluatedJavascript.orEmpty().contains("'onAudioInterruptionBegin',{\"mode\":\"hang\"}") }
            AppStart.idle(0, done = background)
            assertTrue(service.lastEvaluatedJavascript, background())
            screenLifecycle.restart().resume()
            val foreground = { service.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('onAudioInterruptionEnd',") }
            AppStart.idle(0, done = foreground)
            assertTrue(service.lastEvaluatedJavascript, foreground())

            // The device's connectivity changes: the screen's loader tells the service.
            screen.sendBroadcast(android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
            val network = { service.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('onNetworkStatusChange',{\"isConnected\":true") }
            AppStart.idle(0, done = network)
            assertTrue(service.lastEvaluatedJavascript, network())
        } finally {
            store.stop()
        }
    }

    @Test
    fun thePagesDomEventsMarkItReadyAndItsFirstLoadLaunchesTheApplet() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            val first = host.getCurrentPage()!!
            val bridge = shadowOf(first.pageCore.pageWebView.innerView).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface
            assertFalse(first.pageCore.pageWebView.isDomReady())

            bridge.publishHandler("custom_event_PAGE_EVENT", "{\"data\":{\"eventName\":\"__DOMReady\"}}", "[]")
            AppStart.idle(0) { first.pageCore.pageWebView.isDomReady() }
            assertTrue(first.pageCore.pageWebView.isDomReady())

            // The launch page's content loaded: the applet has launched, before its service said it's ready.
            bridge.publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
            AppStart.idle(0) { host.stateManager.isLaunched() }
            assertEquals("FinAppletSuccessState", host.stateManager.getCurrentState().name)
        } finally {
            store.stop()
        }
    }
}
