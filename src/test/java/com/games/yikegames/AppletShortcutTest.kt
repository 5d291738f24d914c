package com.games.yikegames

import android.content.pm.ShortcutManager
import android.widget.TextView
import app.session.AppStorage
import com.games.yikegames.uitl.MiniProgramHelper
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.CapsuleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** A launched applet added to the home screen from the capsule's more menu; its load's steps timed. */
@RunWith(RobolectricTestRunner::class)
class AppletShortcutTest {

    @Test
    fun addToDesktopPinsTheAppletsShortcutAndItsHintOpensTheHelpPage() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            MiniProgramHelper.init(RuntimeEnvironment.getApplication())
            // The app's cache of the game behind the applet (its icon a local image).
            val icon = File("stubs/appletstore/data/applets/fa0014/images/badge.png").absolutePath
            AppStorage.saveString("appid_game_info", """{"fa0001":{"id":7,"code":"g009","appId":"fa0001","game_title":"Puzzle Garden","icon":"$icon"}}""")
            val screen = AppletStart.startBehindTheCheck("fa0001")
            screen.findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
            AppStart.idle(0) { ShadowPopupMenu.getLatestPopupMenu()?.let { shadowOf(it).isShowing } == true }
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == screen.getString(R.string.tips_add_desktop) }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)

            // The launcher is asked to pin the game's shortcut, and the applet's screen shows the hint.
            val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
            AppStart.idle(0) { shortcuts.pinnedShortcuts.isNotEmpty() && ShadowDialog.getLatestDialog() is ShortcutHintDialog }
            assertEquals(listOf("7" to "Puzzle Garden"), shortcuts.pinnedShortcuts.map { it.id to it.shortLabel.toString() })
            val hint = ShadowDialog.getLatestDialog() as ShortcutHintDialog
            assertTrue(hint.isShowing)
            val label = screen.packageManager.getApplicationLabel(screen.applicationInfo).toString()
            assertTrue(hint.findViewById<TextView>(R.id.tvHintContent).text.contains(label))

            // Its detail button opens the store's help page and closes the hint.
            hint.findViewById<TextView>(R.id.tvDetail).performClick()
            val help = AppStart.started { it.component?.className == WebViewActivity::class.java.name }
            assertEquals(screen.finAppInfo.finStoreConfig.apiServer + "/mop/scattered-page/#/save-desktop-error", help.getStringExtra("url"))
            assertFalse(hint.isShowing)
        } finally {
            store.stop()
        }
    }

    @Test
    fun theLoadsStepsAreTimedEachFromItsOwnStart() {
        AppletStart.launched { host, _ ->
            val costs = ShadowLog.getLogsForTag("AppletPerformance").map { it.msg }
            assertTrue(costs.any { it.startsWith("Start applet ${host.appId} ") })
            // The applet's info is timed from its request, the launch's start from the load's start.
            for (step in listOf("get_applet_info", "start")) {
                assertTrue(step, costs.any { Regex("${host.appId} $step cost time : \\d+").matches(it) })
            }
        }
    }
}
