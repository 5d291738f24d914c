package com.games.yikegames

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's notices: the update offer and the home popup. */
@RunWith(RobolectricTestRunner::class)
class MainNoticesTest {

    @Test
    fun aNewerVersionIsOfferedAndThePopupOpensItsGame() {
        val server = AppStart.server()
        try {
            server.data().replace("version.json",
                """{"version_code": "104", "version_name": "1.0.4", "content": "Faster lists and new games.", "upgrade_type": "0"}""")
            val main = AppStart.launch() as FragmentActivity
            AppStart.idle(20) { shown(main, "AppUpdateDialog") != null && shown(main, "PopupFragmentV2") != null }
            assertEquals("Faster lists and new games.",
                shown(main, "AppUpdateDialog")!!.findViewById<TextView>(R.id.tvUpdateContent).text.toString())

            // The popup's link is "/page/detail?code=g012".
            shown(main, "PopupFragmentV2")!!.findViewById<View>(R.id.ivPopupBg).performClick()
            val open = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, open.component!!.className)
            assertEquals("Tile Master", (open.getSerializableExtra("bean") as GoodsBean).name)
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

            val again = AppStart.launch() as FragmentActivity
            AppStart.idle(20)
            assertNull(shown(again, "PopupFragmentV2"))
        } finally {
            server.stop()
        }
    }

    private fun shown(screen: FragmentActivity, tag: String): View? =
        (screen.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.view
}
