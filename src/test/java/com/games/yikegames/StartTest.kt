/*
 * Launches the app from its LAUNCHER activity and checks how the config is handled. A first launch
 * fetches game/config before any other request and stores it; a later launch keeps the stored
 * config; and a first launch with no server still ends on the main screen. Each test then reads
 * AppStorage, where the first-open flag is cleared once the start is done.
 */
package com.games.yikegames

import app.session.AppStorage
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.ui.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash, config, main screen and its home tab, from the LAUNCHER activity on. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchStoresTheServersConfigAndOpensTheMainScreen() {
        val server = AppStart.server()
        try {
            val screen = AppStart.launch()
            assertTrue(screen is MainActivity)
            assertEquals("game/config", server.requests().first())
            assertEquals("Play free games with me!", AppStorage.getAppConfig().share_content)
            assertFalse(AppStorage.isFirstOpen())
        } finally {
            server.stop()
        }
    }

    @Test
    fun laterLaunchGoesOnWithTheStoredConfig() {
        // With the app marked as opened before, the launch goes on without a server and keeps the
        // stored share text.
        AppStorage.saveFirstOpen(false)
        AppStorage.saveAppConfig(ConfigBean(share_content = "stored"))
        val screen = AppStart.launch()
        assertTrue(screen is MainActivity)
        assertEquals("stored", AppStorage.getAppConfig().share_content)
    }

    @Test
    fun firstLaunchWithoutTheServerStillReachesTheMainScreen() {
        val screen = AppStart.launch()
        // The class name is the failure message, so a failure names the screen the start ended on
        // instead.
        assertTrue(screen.javaClass.name, screen is MainActivity)
        assertFalse(AppStorage.isFirstOpen())
    }
}
