package com.games.yikegames

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.session.AppStorage
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.activity.MediaViewerActivity
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.jeremyliao.liveeventbus.ipc.consts.IpcConst
import com.jeremyliao.liveeventbus.ipc.receiver.LebIpcReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.nio.file.Paths

/** A game picked in the home feed or linked opens its detail page: screenshots, labels, related games, share. */
@RunWith(RobolectricTestRunner::class)
class GameDetailTest {

    @Test
    fun tappingAGameInTheHomeFeedOpensItsDetail() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch()
            itemViewShowing(main.window.decorView, "Ninja Dash")!!.performClick()
            val open = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, open.component!!.className)
            assertEquals("g002", (open.getSerializableExtra("bean") as GoodsBean).code)

            val detail = AppStart.follow(open)
            AppStart.idle(40) { AppStorage.getGamePlayRecom().isNotEmpty() }
            assertEquals("Ninja Dash", text(detail, R.id.subtitle_text))
            assertEquals("Ninja Dash, one of our action games.", text(detail, R.id.title_text))
            assertEquals("hot", text(detail, R.id.tv_label))
            // Related games: the server's recommendations for the game, kept for the page's menu.
            assertTrue("game/getRecGames" in server.requests())
            assertEquals(listOf("g001", "g003", "g004"), AppStorage.getGamePlayRecom().take(3).map { it.code })
            // The follow control is hidden on this page.
            assertEquals(View.GONE, detail.findViewById<View>(R.id.icon_image).visibility)

            val shots = detail.findViewById<RecyclerView>(R.id.top_list)
            assertEquals(2, shots.childCount)
            shots.getChildAt(1).performClick()
            val viewer = AppStart.nextStarted()
            assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
            assertEquals(1, viewer.getIntExtra("index", -1))
            assertEquals("2/2", text(AppStart.follow(viewer), R.id.page_counter))

            // LiveEventBus registers its broadcast receiver once per process; Robolectric keeps the
            // library's statics from an earlier test but not its receivers.
            val app = RuntimeEnvironment.getApplication()
            if (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(IpcConst.ACTION) }) {
                app.registerReceiver(LebIpcReceiver(), IntentFilter(IpcConst.ACTION))
            }
            detail.findViewById<View>(R.id.share_button).performClick()
            val chooser = AppStart.nextStarted()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text, text.endsWith("&referrer=utm_medium%3Dapp_share%26code%3Dg002"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theCloseButtonOfAGamePlayedOnTheDetailPageClosesItAfterOfferingTheRecommendations() {
        val server = AppStart.server()
        try {
            itemViewShowing(AppStart.launch().window.decorView, "Ninja Dash")!!.performClick()
            val detail = AppStart.follow(AppStart.nextStarted()) as DetailMiddleActivity
            AppStart.idle(40) { AppStorage.getGamePlayRecom().isNotEmpty() }
            // The game's view, as the runtime hands it over, plays in a full-screen dialog under the capsule.
            detail.showGameView(View(detail))
            val game = ShadowDialog.getLatestDialog()
            val close = game.findViewById<View>(R.id.capsuleView).findViewById<View>(R.id.closeButton)
            // The first close offers the games the server recommends; the next one closes the game.
            close.performClick()
            assertTrue(game.isShowing && ShadowDialog.getLatestDialog() !== game)
            close.performClick()
            assertFalse(game.isShowing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aGamesLinkOpensItsWebDetailInTheMainScreenWhenTheConfigNamesThePage() {
        val server = AppStart.server()
        try {
            val page = "https://h5.example/detail?code="
            val config = Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "data", "config.json")
            server.data().replace("config.json", Files.readString(config).replace("\"h5_detail_url\": \"\"", "\"h5_detail_url\": \"$page\""))
            // The home's banner names g022, which has a web detail: it opens in the main screen, whose bridge answers the page.
            server.data().replace("banners.json", Files.readString(config.resolveSibling("banners.json")).replace("g013", "g022"))
            val main = AppStart.launch() as MainActivity
            AppStart.idle(0) { AppStart.find(main.window.decorView) { it.id == R.id.banner } != null }
            val banner = AppStart.find(main.window.decorView) { it.id == R.id.banner } as com.youth.banner.Banner<*, *>
            val pages = banner.viewPager2.getChildAt(0) as RecyclerView
            AppStart.idle(0) { pages.findViewHolderForAdapterPosition(banner.currentItem) != null }
            pages.findViewHolderForAdapterPosition(banner.currentItem)!!.itemView.performClick()
            val home = main.getWebView()!!.getWebView() as WebView
            AppStart.idle(0) { shadowOf(home).lastLoadedUrl != null }
            assertEquals(page + "g022", shadowOf(home).lastLoadedUrl)
            assertEquals(BuildConfig.VERSION_NAME, H5GameTest.callBridge(home, "versionName", ""))
            // The page's own back call closes the page, and the main screen stays.
            assertEquals("1", H5GameTest.callBridge(home, "back", ""))
            assertEquals(View.GONE, main.findViewById<View>(R.id.fl_main_web).visibility)
            assertTrue(!main.isFinishing)
            // A home-screen widget's games open the main screen with their detail links; g022 has a web detail.
            val app = RuntimeEnvironment.getApplication()
            val widget = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("url", "/page/detail?code=g022")).setup()
            val web = widget.get().getWebView()!!.getWebView() as WebView
            AppStart.idle(20) { shadowOf(web).lastLoadedUrl != null }
            assertEquals(page + "g022", shadowOf(web).lastLoadedUrl)
            assertEquals(View.VISIBLE, widget.get().findViewById<View>(R.id.fl_main_web).visibility)

            // g002 has none: its native detail opens, once the first answer is handled.
            AppStart.idle(10) { !widget.get().detailOpening }
            widget.newIntent(Intent(app, MainActivity::class.java).putExtra("url", "/page/detail?code=g002"))
            val open = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, open.component!!.className)
            assertEquals("g002", (open.getSerializableExtra("bean") as GoodsBean).code)
        } finally {
            server.stop()
        }
    }

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The list item (a RecyclerView's child) that shows [text]. */
    private fun itemViewShowing(v: View, text: String): View? {
        var item = AppStart.find(v) { it is TextView && it.text.toString() == text } ?: return null
        while (item.parent !is RecyclerView) item = item.parent as View
        return item
    }
}
