/*
 * Starts the native game fg0001 from the stub applet store through AppletStart, after its runtime
 * service is set up and bound. Each test then waits until the host's game state is running. The
 * tests check three things. First, the game's messages go to the app and come back, seen as share
 * choosers. Second, a launch bundle without the host's token is refused, logged and not counted as
 * a play. Third, each play raises the stored play count. Every test stops the store in finally.
 */
package com.games.yikegames

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.FinConfigBean
import com.games.yikegames.uitl.FinAppUtil
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppManagerDispatchToRemote1
import com.syvonix.lib.applet.fingame.FinGameRuntimeStarter
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.game.BundleDispatcher
import com.syvonix.lib.game.FocusLayout
import com.syvonix.lib.game.gamedata.GameInfoDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubs.appletstore.AppletStore

/** The native mini-game runtime: a native game from the store, behind the SDK's checks. */
@RunWith(RobolectricTestRunner::class)
class GameTest {

    @Test
    fun aNativeGameRunsToItsFirstFrameAndItsMessagesReachTheAppAndComeBack() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fg0001", IFinAppletRequest.GameType.Native)
            val host = screen.host
            // The game view is looked up only after the runtime reports the game running.
            AppStart.idle(0) { host.runtimeState().gameState().isRunning }
            val view = AppStart.find(host.rootLayout()) { it is FocusLayout }!!
            assertEquals(View.VISIBLE, view.visibility)

            // At its start the game asks the app for its version and shares a line with the answer.
            assertEquals("Playing Block Drop on ${BuildConfig.VERSION_NAME}", sharedText())
            // The game plays: it has launched, so its screen going to the background and back reaches the game, which answers.
            assertTrue(host.stateManager.isLaunched())
            // Takes the last screen's controller through pause, stop, restart and resume, as
            // leaving and returning to the app would.
            AppletStart.lastScreen!!.pause().stop().restart().resume()
            assertEquals("Back to Block Drop", sharedText())
        } finally {
            store.stop()
        }
    }

    @Test
    fun aLaunchWithoutTheHostsExpiryTokenIsRefused() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fg0001", IFinAppletRequest.GameType.Native).host
            AppStart.idle(0) { host.runtimeState().gameState().isRunning }
            // The count before the refused launches, compared at the end to show they were not
            // recorded as plays.
            val played = GameInfoDao.find("1", "fg0001").played

            // The launch FinGameManager makes, less its token; then with a plain time in its place.
            for ((token, why) in listOf(null to "no expiry token", (System.currentTimeMillis() + 3_600_000).toString() to "not the host's")) {
                val launch = Bundle().apply {
                    putString("rt_runtime_storage_path_app", host.context.packageManager.sourceFile.parentFile!!.absolutePath)
                    putString("rt_runtime_storage_path_user", host.appConfig.getFinFileAbsolutePath(host.activity, "finfile://usr/"))
                    putString("rt_runtime_storage_path_cache", host.appConfig.getFinFileAbsolutePath(host.activity, "finfile://temp/"))
                    putString("rt_game_user_id", "1")
                    if (token != null) putString("rt_game_encrypted_timestamp", token)
                }
                val starter = FinGameRuntimeStarter(host, launch)
                // The bundle is dispatched to a fresh starter on the running host, and
                // AppStart.idle(2) then gives it time to answer.
                BundleDispatcher.dispatch(host.activity.applicationContext, launch, starter)
                AppStart.idle(2)
                assertTrue(ShadowLog.getLogsForTag("FinGameRuntimeHandleImpl").any { it.msg.contains("launch refused: ") && it.msg.contains(why) })
                // A refused launch leaves the started game's view INVISIBLE.
                assertEquals(View.INVISIBLE, starter.gameHandle!!.view.visibility)
            }
            // The refusals left the count where it was.
            assertEquals(played, GameInfoDao.find("1", "fg0001").played)
        } finally {
            store.stop()
        }
    }

    @Test
    fun eachPlayIsRecordedAndTheNextLaunchReadsTheRecordBackThroughTheProvider() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            // Zero when the game has no record yet.
            val before = GameInfoDao.find("1", "fg0001")?.played ?: 0
            for (plays in 1..2) {
                val host = AppletStart.startBehindTheCheck("fg0001", IFinAppletRequest.GameType.Native).host
                AppStart.idle(0) { host.runtimeState().gameState().isRunning }
                val record = GameInfoDao.find("1", "fg0001")
                // After the nth launch the count is before plus n: starting from 0, first 1 then
                // 2.
                assertEquals(before + plays, record.played)
                // The play time is stamped at launch, so it must not lie in the future.
                assertTrue(record.playAtTime <= System.currentTimeMillis())
            }
        } finally {
            store.stop()
        }
    }

    /** The text the game last shared through the app (the app's share API opens a chooser). */
    private fun sharedText(): String {
        var chooser: Intent? = null
        AppStart.idle(0) {
            // Drains the application's queue of started activities, keeping the last chooser; a
            // poll that finds none keeps the one found earlier. With choosers A then B queued, B's
            // text is returned.
            chooser = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .lastOrNull { it.action == Intent.ACTION_CHOOSER } ?: chooser
            chooser != null
        }
        // The String-keyed getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        return (chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }
}
