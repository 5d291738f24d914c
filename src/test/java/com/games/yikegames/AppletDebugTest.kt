/*
 * Checks three cross-cutting behaviours of a launched applet: a remote-debug build joining its
 * relay channel and ending the session when the relay closes, cookies kept per applet until the
 * applet is removed, and reporting of a release build's events but not a development build's. Each
 * test starts a stub applet store and stops it in finally; the relay and the cookie server are
 * loopback MockWebServers.
 */
package com.games.yikegames

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.widget.CommonDialog
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.appletstore.AppletStore
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue

/**
 * Each test launches fa0001 or fa0014 from the stub store after binding the runtime's service.
 */
@RunWith(RobolectricTestRunner::class)
class AppletDebugTest {

    @Test
    fun aRemoteDebugBuildJoinsItsChannelOnTheRelayAndTheRelaysCloseEndsTheSession() {
        // The relay is bound to the port of this URL so the debug build connects to it.
        val url = System.getProperty("remote.debug.url")
        val heard = LinkedBlockingQueue<String>()
        var peer: WebSocket? = null
        val relay = MockWebServer()
        // The one enqueued response upgrades to a WebSocket; onOpen keeps the device's socket for
        // the close at 248, and each text message is queued.
        relay.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { peer = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) { heard.add(text) }
        }))
        relay.start(InetAddress.getByName("127.0.0.1"), URI(url).port)
        // The store names the debug session (its channel and relays) in the remote-debug build's info.
        val data = kotlin.io.path.createTempDirectory("appletstore").toFile()
        File(System.getProperty("stubs.dir"), "appletstore/data").copyRecursively(data)
        val info = File(data, "applets/fa0001/info.json")
        // The debug info names channel "ch-7" and the relay URL as its only server.
        info.writeText(JSONObject(info.readText()).put("info", JSONObject().put("channelId", "ch-7").put("serverUrls", JSONArray().put(url))).toString())
        val store = AppletStore.start(URI(System.getProperty("applet.store.url")).port, data.toPath())
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0001", appType = "remoteDebug")

            // The first text from the device is its join message.
            AppStart.idle(0) { heard.isNotEmpty() }
            val join = JSONObject(heard.take())
            assertEquals(1, join.getInt("type"))
            // The join is type 1, with event "join" and the channel id nested in its inner data.
            assertEquals("join" to "ch-7", join.getJSONObject("data").let { it.getString("event") to it.getJSONObject("data").getString("channelId") })

            // The relay's close reaches the device: the session ends and asks to close the applet.
            peer!!.close(1001, "debugger left")
            AppStart.idle(0) { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as CommonDialog
            assertEquals(screen.getString(R.string.fin_applet_remote_debug_disconnected), dialog.titleView.text.toString())
            dialog.positiveButton.performClick()
            // Confirming the dialog finishes the applet screen.
            AppStart.idle(0) { screen.isFinishing }
        } finally {
            store.stop()
            relay.shutdown()
        }
    }

    @Test
    fun anAppletsRequestsKeepTheirCookiesUntilTheAppletIsRemoved() {
        val server = MockWebServer()
        // The first response sets a cookie for an hour; the two plain responses serve the later
        // requests.
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/"))
        repeat(2) { server.enqueue(MockResponse()) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val request = """{"url":"${server.url("/scores")}"}"""
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val service = AppletStart.startBehindTheCheck("fa0001").host.appService!!
            // Each request is answered before the next is sent, so the cookie is stored first.
            service.answer(service.send("request", request))
            service.answer(service.send("request", request))
            // The first request went out before any cookie was set.
            server.takeRequest()
            assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))

            FinAppClient.finAppManager!!.removeUsedApplet("fa0001")
            val cookies = RuntimeEnvironment.getApplication().getSharedPreferences("fin_applet_cookies", 0)
            // Removing the applet deletes every stored cookie key prefixed with its id.
            assertTrue(cookies.all.keys.none { it.startsWith("fa0001|") })
            val next = AppletStart.startBehindTheCheck("fa0001").host.appService!!
            next.answer(next.send("request", request))
            // The relaunched applet sends no cookie.
            assertNull(server.takeRequest().getHeader("Cookie"))
        } finally {
            store.stop()
            server.shutdown()
        }
    }

    @Test
    fun theAppletProcessReportsAReleasesEventsThroughTheHostAppsProcessButNotADevelopmentBuilds() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            AppletStart.startBehindTheCheck("fa0001", appType = "development")
            AppletStart.startBehindTheCheck("fa0014")
            // Each reported event is reduced to "appletId type" for easy matching.
            val sent = { store.events().map { it.getAsJsonObject("event").get("applet_id").asString + " " + it.get("type").asString } }
            AppStart.idle(0) { sent().containsAll(listOf("fa0014 applet_start", "fa0014 page_show")) }
            // The failure message lists all events sent; fa0001, started as a development build,
            // must report none.
            assertTrue(sent().toString(), "fa0014 applet_start" in sent() && sent().none { it.startsWith("fa0001") })
        } finally {
            store.stop()
        }
    }
}
