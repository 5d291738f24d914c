package com.games.yikegames

import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.eventRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.platform.app.InstrumentationRegistry

/** The applet runtime's services around a launched applet: its reports, scopes, data and updates. */
@RunWith(RobolectricTestRunner::class)
class AppletServicesTest {

    private fun JsonObject.kind() = get("type").asString + " " +
        get("event").asJsonObject.getAsJsonObject("payload")?.get("path")?.asString.orEmpty()

    @Test
    fun aLaunchedAppletsStartPageViewsAndCloseAreRecordedAndReachTheStore() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0001")
            val sent = { store.events().filter { it.getAsJsonObject("event").get("applet_id").asString == "fa0001" }.map { it.kind() } }
            AppStart.idle(0) { sent().containsAll(listOf("applet_start pages/index/index", "page_show pages/index/index")) }
            screen.host.getPageManager()!!.navigateTo("pages/detail/detail?id=7")
            AppStart.idle(0) { sent().containsAll(listOf("page_hide pages/index/index", "page_show pages/detail/detail")) }
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen)
            AppStart.idle(0) { "applet_close pages/detail/detail" in sent() }
            assertEquals(sent().toString(), 5, sent().size)
            // What reached the store is no longer kept on the device.
            val apiServer = FinAppClient.finAppConfig!!.finStoreConfigs.first().apiServer
            AppStart.idle(0) { eventRecorder.recorder.queryEvents(apiServer, 100).isNullOrEmpty() }
            assertTrue(eventRecorder.recorder.queryEvents(apiServer, 100).isNullOrEmpty())
        } finally {
            store.stop()
        }
    }
}
