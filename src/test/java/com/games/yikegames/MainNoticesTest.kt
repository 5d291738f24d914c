/*
 * Robolectric tests of the notices the main screen raises, each run against the server from
 * AppStart.server() and stopped in a finally block, so a failed assertion still shuts it down.
 * Before a launch, tests rewrite the server's version.json to steer the update check: a newer
 * version brings the update dialog, and a body of "{" makes the check fail. Waits and assertions
 * both go through the shown helper, which looks up a dialog by tag on the given activity.
 */
package com.games.yikegames

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.session.AppStorage
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's notices: the update offer, the home popup and the notification permission. */
@RunWith(RobolectricTestRunner::class)
class MainNoticesTest {

    @Test
    fun aNewerVersionIsOfferedAndThePopupOpensItsGame() {
        val server = AppStart.server()
        try {
            // The app is expected to read version_code 104 as newer than itself, because the test
            // goes on to expect the update dialog with version name 1.0.4.
            server.data().replace("version.json",
                """{"version_code": "104", "version_name": "1.0.4", "title": "New version", "content": "Faster lists and new games.", "upgrade_type": "0"}""")
            val main = AppStart.launch() as FragmentActivity
            // Both dialogs are waited for in one condition because the lines below read each of
            // them, and shown gives null until that dialog has a view.
            AppStart.idle(20) { shown(main, "AppUpdateDialog") != null && shown(main, "PopupFragmentV2") != null }
            val offer = shown(main, "AppUpdateDialog")!!
            // The dialog's title, version and content views are compared, in that order, with the
            // title, version_name and content fields of the JSON above.
            assertEquals(listOf("New version", "1.0.4", "Faster lists and new games."),
                listOf(R.id.tvUpdateTitle, R.id.tvUpdateVersion, R.id.tvUpdateContent).map { offer.findViewById<TextView>(it).text.toString() })

            // The popup's link is "/page/detail?code=g012".
            shown(main, "PopupFragmentV2")!!.findViewById<View>(R.id.ivPopupBg).performClick()
            // nextStarted gives the intent the popup click started; its serializable extra bean
            // carries the game, whose code g012 is expected to name Tile Master.
            val open = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, open.component!!.className)
            assertEquals("Tile Master", (open.getSerializableExtra("bean") as GoodsBean).name)

            // The offer stays stored for the settings screen's version row: a later start saves a fresh
            // config, and its own check fails.
            server.data().replace("version.json", "{")
            AppStart.launch()
            // The settings screen is built directly rather than reached from the main screen, so
            // the offer its version row shows can come only from storage.
            val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            settings.findViewById<View>(R.id.cl_set_version).performClick()
            AppStart.idle(5) { shown(settings, "AppUpdateDialog") != null }
            assertEquals("1.0.4", shown(settings, "AppUpdateDialog")!!.findViewById<TextView>(R.id.tvUpdateVersion).text.toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSettingsVersionRowChecksForAnUpdateWithNoAvatarStored() {
        val server = AppStart.server()
        try {
            // The start's own check fails, so nothing is stored for the row.
            server.data().replace("version.json", "{")
            AppStart.launch()
            // As a sign-in to an account with no avatar stores it.
            AppStorage.saveUserAvatar("")
            // version.json becomes valid only after the launch, so the newer version can reach the
            // app only through the settings row's own request.
            server.data().replace("version.json",
                """{"version_code": "104", "version_name": "1.0.4", "title": "New version", "content": "Faster lists and new games.", "upgrade_type": "0"}""")
            val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            settings.findViewById<View>(R.id.cl_set_version).performClick()
            // The limit here is 20 rather than 5 as in the first test, since the row has to get
            // its answer from the server instead of storage.
            AppStart.idle(20) { shown(settings, "AppUpdateDialog") != null }
            assertEquals("1.0.4", shown(settings, "AppUpdateDialog")!!.findViewById<TextView>(R.id.tvUpdateVersion).text.toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun thePopupShowsOnlyOnce() {
        val server = AppStart.server()
        try {
            val first = AppStart.launch() as FragmentActivity
            AppStart.idle(20) { shown(first, "PopupFragmentV2") != null }
            assertNotNull(shown(first, "PopupFragmentV2"))

            // The second launch shares storage with the first, so a popup already shown once must
            // stay away.
            val again = AppStart.launch() as FragmentActivity
            // No condition is given, so absence is checked only after the wait has run its course.
            AppStart.idle(20)
            assertNull(shown(again, "PopupFragmentV2"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theHomeFeedOnScreenAsksForNotifications() {
        val server = AppStart.server()
        try {
            // The main screen as the splash opens it, on a device where notifications are not allowed yet.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // lastRequestedPermission is null until the activity asks for a permission, so it
            // serves as the wait condition.
            AppStart.idle(20) { shadowOf(main).lastRequestedPermission != null }
            // The request must hold exactly one permission, POST_NOTIFICATIONS.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        } finally {
            server.stop()
        }
    }

    /**
     * The safe cast gives null both for a missing fragment and for one that is not a
     * DialogFragment, and view is null before the dialog is created.
     */
    private fun shown(screen: FragmentActivity, tag: String): View? =
        (screen.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.view
}
