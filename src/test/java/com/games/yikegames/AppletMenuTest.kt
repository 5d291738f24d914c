package com.games.yikegames

import android.content.Intent
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.games.yikegames.uitl.MiniProgramHelper
import com.syvonix.lib.applet.page.view.CapsuleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** The capsule's more menu of a launched applet: the app's registered items, each run by the app's handler. */
@RunWith(RobolectricTestRunner::class)
class AppletMenuTest {

    @Test
    fun theMoreButtonShowsTheAppsItemsAndEachPickRunsTheAppsHandler() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            MiniProgramHelper.init(RuntimeEnvironment.getApplication()) // the applet process's start registers the app's hooks
            val screen = AppletStart.startBehindTheCheck("fa0001")
            val more = screen.findViewById<CapsuleView>(R.id.capsuleView).moreButton

            /** Opens the menu with the capsule's more button and picks the item titled [title]. */
            fun pick(title: String) {
                more.performClick()
                AppStart.idle(0) { ShadowPopupMenu.getLatestPopupMenu()?.let { shadowOf(it).isShowing } == true }
                val popup = ShadowPopupMenu.getLatestPopupMenu()
                val titles = (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() }
                assertEquals(listOf("Refresh", "Share", screen.getString(R.string.tips_add_desktop), "Feedback"), titles)
                shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(titles.indexOf(title)))
                popup.dismiss()
            }

            // Share and feedback go back from the app's process to the applet's, which shares the app and opens the feedback page.
            pick("Share")
            AppStart.started { it.action == Intent.ACTION_CHOOSER }
            pick("Feedback")
            AppStart.started { it.component?.className == FeedBackAppletActivity::class.java.name }
            // Refresh finishes the running applet.
            pick("Refresh")
            AppStart.idle(0) { screen.isFinishing }
            assertTrue(screen.isFinishing)
        } finally {
            store.stop()
        }
    }
}
