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

    private fun store(): AppletStore = AppletStore.start(java.net.URI(System.getProperty("applet.store.url")).port)

    @Test
    fun aNativeGameRunsToItsFirstFrameAndItsMessagesReachTheAppAndComeBack() {
        val store = store()
        try {
            initAndBindTheRuntimesService()
            val screen = startGameBehindTheCheck("fg0001")
            val host = screen.host
            AppStart.idle(0) { host.runtimeState().gameState().isRunning }
            val view = AppStart.find(host.rootLayout()) { it is FocusLayout }!!
            assertEquals(View.VISIBLE, view.visibility)

            // At its start the game asks the app for its version and shares a line with the answer.
            assertEquals("Playing Block Drop on ${BuildConfig.VERSION_NAME}", sharedText())
            // An event the host sends the game's service side reaches the game, which answers.
            host.sendToServiceJSBridge("onAppEnterForeground", "{}")
            assertEquals("Back to Block Drop", sharedText())
        } finally {
            store.stop()
        }
    }

    @Test
    fun aLaunchWithoutTheHostsExpiryTokenIsRefused() {
        val store = store()
        try {
            initAndBindTheRuntimesService()
            val host = startGameBehindTheCheck("fg0001").host
            AppStart.idle(0) { host.runtimeState().gameState().isRunning }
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
                BundleDispatcher.dispatch(host.activity.applicationContext, launch, starter)
                AppStart.idle(2)
                assertTrue(ShadowLog.getLogsForTag("FinGameRuntimeHandleImpl").any { it.msg.contains("launch refused: ") && it.msg.contains(why) })
                assertEquals(View.INVISIBLE, starter.gameHandle!!.view.visibility)
            }
            assertEquals(played, GameInfoDao.find("1", "fg0001").played)
        } finally {
            store.stop()
        }
    }

    @Test
    fun eachPlayIsRecordedAndTheNextLaunchReadsTheRecordBackThroughTheProvider() {
        val store = store()
        try {
            initAndBindTheRuntimesService()
            val before = GameInfoDao.find("1", "fg0001")?.played ?: 0
            for (plays in 1..2) {
                val host = startGameBehindTheCheck("fg0001").host
                AppStart.idle(0) { host.runtimeState().gameState().isRunning }
                val record = GameInfoDao.find("1", "fg0001")
                assertEquals(before + plays, record.played)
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
            chooser = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .lastOrNull { it.action == Intent.ACTION_CHOOSER } ?: chooser
            chooser != null
        }
        @Suppress("DEPRECATION")
        return (chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** The SDK set up as the app does it (with its host APIs), and the device's binding of the runtime's service. */
    private fun initAndBindTheRuntimesService() {
        val app = RuntimeEnvironment.getApplication()
        APP.isInitMiniProgram = false // each test is a fresh process: the SDK is set up with its application
        FinAppUtil.initFinApp(app, FinConfigBean("", System.getProperty("applet.store.url"), "", "MD5", "", "YOUR_APPLET_SDK_KEY", "YOUR_APPLET_SDK_SECRET"))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FinAppAIDLService::class.java),
            Robolectric.setupService(FinAppAIDLService::class.java).onBind(Intent())
        )
    }

    /** The step after the SDK's checks, as FinAppManager takes it for a native game (as the app's game screens ask). */
    private fun startGameBehindTheCheck(appId: String): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val finStore = FinStores(app, FinAppClient.finAppConfig!!).getDefaultFinStore()!!
        val request = IFinAppletRequest.fromAppId(appId).apply { gameType = IFinAppletRequest.GameType.Native }
        finStore.startApplet(app, appId, appId, -1, "release", R.string.fin_applet_app_id_is_invalid,
            FinAppManagerDispatchToRemote1(app, request.toFinAppInfo(), finStore, request, null, null))
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, AppStart.nextStarted()).setup().get().also {
            // A device's activity context has a display (the engine reads its refresh rate); Robolectric's lacks one.
            val base = it.baseContext
            ReflectionHelpers.setField(base, "mContextType", ReflectionHelpers.getStaticField<Int>(base.javaClass, "CONTEXT_TYPE_ACTIVITY"))
        }
    }
}
