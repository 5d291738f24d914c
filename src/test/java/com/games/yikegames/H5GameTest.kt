package com.games.yikegames

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.account.PlayViewModel
import app.gamedetail.GameDetailDialog
import app.gamedetail.RecommendDialog
import app.gamedetail.RecommendDialog2
import app.config.GameCacheConfig
import app.gamemenu.GameDetailMenuDialog
import app.session.AppStorage
import app.util.WebViewHolder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.games.yikegames.ui.program.activity.FourMiniProgramActivity
import com.games.yikegames.ui.program.activity.OneMiniProgramActivity
import com.games.yikegames.ui.program.activity.TwoMiniProgramActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.jeremyliao.liveeventbus.ipc.consts.IpcConst
import com.jeremyliao.liveeventbus.ipc.receiver.LebIpcReceiver
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Playing an H5 game: from a list to the detail page, into the player the code picks, with the
 * game page the server replacement serves. Robolectric's WebView runs no script and fetches
 * nothing: it is told to report each page load as done, as a device's WebView would.
 */
@RunWith(RobolectricTestRunner::class)
class H5GameTest {

    private val web get() = WebViewHolder.lazyWebView.webView as WebView

    private fun page(code: String) = BuildConfig.API_BASE_URL + "page/game/$code"

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The detail page of [name], opened from the home feed (scrolled down to the game). */
    private fun detailOf(main: Activity, name: String): Activity {
        val feed = main.findViewById<RecyclerView>(R.id.recyclerView)
        fun find() = AppStart.find(feed) { it is TextView && it.text.toString() == name }
        for (row in 1..10) {
            if (find() != null) break
            feed.scrollToPosition(row)
            AppStart.idle(2)
        }
        var item = find()!!
        while (item.parent !is RecyclerView) item = item.parent as View
        item.performClick()
        val open = AppStart.nextStarted()
        assertEquals(DetailMiddleActivity::class.java.name, open.component!!.className)
        return AppStart.follow(open)
    }

    @Test
    fun playOnTheDetailPreloadsTheGamePageAndItsPlayerShowsIt() {
        val server = AppStart.server()
        try {
            val detail = detailOf(AppStart.launch(), "Ninja Dash")
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            detail.findViewById<View>(R.id.tag_text).performClick()
            // The default load_style: the detail page loads the game in the shared WebView first.
            assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.info_layout).visibility)
            assertEquals(page("g002"), shadowOf(web).lastLoadedUrl)
            assertTrue(URL(page("g002")).readText().contains("<h1>Ninja Dash</h1>"))
            val open = AppStart.nextStarted()
            assertEquals(TwoMiniProgramActivity::class.java.name, open.component!!.className)
            val player = AppStart.follow(open)
            // The landscape player shows the preloaded page as it is, with the game's name and icon.
            assertSame(player.findViewById<View>(R.id.fl_web_container), web.parent)
            assertEquals(page("g002"), shadowOf(web).lastLoadedUrl)
            assertEquals(View.GONE, player.findViewById<View>(R.id.cl_game_load).visibility)
            assertEquals("Ninja Dash", text(player, R.id.tvTitle))
            assertEquals("Ninja Dash", text(player, R.id.tv_game_title))
            AppStart.idle(0) { player.findViewById<ImageView>(R.id.ivMiniIcon).drawable != null }
            assertNotNull(player.findViewById<ImageView>(R.id.ivMiniIcon).drawable)
        } finally {
            server.stop()
        }
    }

    /** Plays [name] from its detail page, the page load reported done; returns the player. */
    private fun play(name: String): Activity {
        val detail = detailOf(AppStart.launch(), name)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        detail.findViewById<View>(R.id.tag_text).performClick()
        return AppStart.follow(AppStart.nextStarted())
    }

    /** The item of the shown menu sheet that reads [label]. */
    private fun menuItem(label: String): View {
        val sheet = ShadowDialog.getLatestDialog() as GameDetailMenuDialog
        fun find() = AppStart.find(sheet.window!!.decorView) { it is TextView && it.text.toString() == label }
        AppStart.idle(0) { find() != null }
        var item = find()!!
        while (item.parent !is RecyclerView) item = item.parent as View
        return item
    }

    @Test
    fun theCapsuleMenuSharesShowsTheDetailOpensFeedbackAndClosingOffersTheServersRecommendations() {
        val server = AppStart.server()
        try {
            val player = play("Ninja Dash")
            val app = RuntimeEnvironment.getApplication()
            // LiveEventBus registers its broadcast receiver once per process; Robolectric keeps the
            // library's statics from an earlier test but not its receivers.
            if (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(IpcConst.ACTION) }) {
                app.registerReceiver(LebIpcReceiver(), IntentFilter(IpcConst.ACTION))
            }
            val capsule = player.findViewById<View>(R.id.capsule)
            capsule.findViewById<View>(R.id.menuButton).performClick()
            menuItem("Share").performClick()
            val chooser = AppStart.nextStarted()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(shared, shared.endsWith("code%3Dg002"))

            // Game info: the detail sheet, whose follow button asks a guest to sign in.
            val model = ViewModelProvider(player as AppCompatActivity)[PlayViewModel::class.java]
            fun collectors() = (model.userState as MutableSharedFlow<*>).subscriptionCount.value
            val collecting = collectors()
            capsule.findViewById<View>(R.id.menuButton).performClick()
            menuItem("Game info").performClick()
            AppStart.idle(2)
            val sheet = ShadowDialog.getLatestDialog() as GameDetailDialog
            assertEquals("Ninja Dash", sheet.findViewById<TextView>(R.id.subtitle_text)!!.text.toString())
            sheet.findViewById<View>(R.id.status_text)!!.performClick()
            assertEquals(LoginActivity::class.java.name, AppStart.nextStarted().component!!.className)
            sheet.dismiss()
            // The sheet's collectors of the player's results end with it.
            AppStart.idle(0) { collectors() == collecting }
            assertEquals(collecting, collectors())

            capsule.findViewById<View>(R.id.menuButton).performClick()
            menuItem("Feedback").performClick()
            val feedback = AppStart.nextStarted()
            assertEquals(FeedBackAppletActivity::class.java.name, feedback.component!!.className)
            assertEquals("Ninja Dash", feedback.getStringExtra("appName"))

            // Closing the game offers the games the server recommends for it; one opens that game.
            assertTrue("game/getRecGames" in server.requests())
            capsule.findViewById<View>(R.id.closeButton).performClick()
            val retain = ShadowDialog.getLatestDialog() as RecommendDialog2
            assertTrue(retain.isShowing)
            assertEquals("Sky Raider", retain.findViewById<TextView>(R.id.tv_recom_name1)!!.text.toString())
            retain.findViewById<View>(R.id.iv_recom_goods1)!!.performClick()
            assertTrue(player.isFinishing)
            val next = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, next.component!!.className)
            assertEquals("g001", (next.getSerializableExtra("bean") as GoodsBean).code)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aGamePinnedToTheDesktopOpensAgainFromItsShortcut() {
        val server = AppStart.server()
        try {
            val player = play("Sky Raider")
            assertEquals(FourMiniProgramActivity::class.java.name, player.javaClass.name)
            player.findViewById<View>(R.id.capsule).findViewById<View>(R.id.menuButton).performClick()
            menuItem("Add to desktop").performClick()
            AppStart.idle(2)
            val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java).pinnedShortcuts
            assertEquals(listOf("Sky Raider"), shortcuts.map { it.shortLabel.toString() })

            // The launcher sends the shortcut's intent: the game opens again and loads its page
            // (the page's callbacks come only with a new load), then drops its loading cover.
            player.finish()
            val again = AppStart.follow(shortcuts[0].intent!!)
            assertEquals(FourMiniProgramActivity::class.java.name, again.javaClass.name)
            assertEquals("Sky Raider", text(again, R.id.title))
            assertSame(again.findViewById<View>(R.id.web_container), web.parent)
            assertEquals(page("g001"), shadowOf(web).lastLoadedUrl)
            AppStart.idle(0) { again.findViewById<View>(R.id.cl_game_load).visibility == View.GONE }
            assertEquals(View.GONE, again.findViewById<View>(R.id.cl_game_load).visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun playTimeCountsInFrontOnlyAndThePlaysShowInTheMePagesHistory() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch()
            val detail = detailOf(main, "Tank Storm")
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            detail.findViewById<View>(R.id.tag_text).performClick()
            val player = Robolectric.buildActivity(FourMiniProgramActivity::class.java, AppStart.nextStarted()).setup()
            // The plays of this game (game screens of earlier tests may still report theirs).
            fun plays() = server.data().records("game_times").filter { it["code"].asString == "g003" }
                .map { it["uid"].asString to it["duration"].asLong }
            val uid = AppStorage.getAppConfig().uid
            AppStart.idle(35)
            player.pause().stop()
            AppStart.idle(0) { plays().isNotEmpty() }
            // The timer ticks each second in front (creating the screen takes some of the clock too).
            val first = plays().single().second
            assertTrue("$first", first >= 3000 && first % 1000 == 0L)
            // Behind, nothing more is counted; back in front the timer counts this stay from zero,
            // and closing the game (the retain dialog's exit) reports it.
            AppStart.idle(50)
            assertEquals(1, plays().size)
            player.restart().resume()
            AppStart.idle(25)
            player.get().findViewById<View>(R.id.closeButton).performClick()
            (ShadowDialog.getLatestDialog() as RecommendDialog).findViewById<View>(R.id.recom_exit)!!.performClick()
            assertTrue(player.get().isFinishing)
            AppStart.idle(0) { plays().size == 2 }
            assertEquals(listOf(uid to first, uid to 2000L), plays())

            // The me page shows the user's history as the server keeps it, not the local records.
            AppStorage.saveGamePlayRecord(emptyList())
            LoginPreActivity.start(main)
            val me = AppStart.follow(AppStart.nextStarted())
            val history = me.findViewById<RecyclerView>(R.id.recycler_history)
            fun names() = (history.adapter as BaseQuickAdapter<*, *>).data.map { (it as GoodsBean).name }
            AppStart.idle(0) { names().isNotEmpty() }
            assertTrue(names().toString(), "Tank Storm" in names())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theGamePagesAndTheWebPagesBridgeHandlersDoWhatTheyAnswer() {
        val server = AppStart.server()
        try {
            val player = play("Sky Raider")
            assertEquals(AppStorage.getAppConfig().uid, callBridge(web, "uId", ""))
            assertEquals(false, JSONObject(callBridge(web, "isLogin", "")).getBoolean("isLogin"))
            val help = BuildConfig.API_BASE_URL + "page/game/g003"
            assertEquals("1", callBridge(web, "openWebPage", """{"title":"Help","content":"$help"}"""))
            val page = AppStart.follow(shadowOf(player).nextStartedActivity) as UrlWebActivity
            val pageWeb = AppStart.find(page.window.decorView) { it is WebView } as WebView
            assertEquals("Help", text(page, R.id.title_text))
            assertEquals(help, shadowOf(pageWeb).lastLoadedUrl)

            val titleBar = page.findViewById<View>(R.id.include_title)
            assertEquals("1", callBridge(pageWeb, "showTitle", "0"))
            assertEquals(1, titleBar.layoutParams.height)
            callBridge(pageWeb, "showTitle", "1")
            assertEquals((44 * page.resources.displayMetrics.density).toInt(), titleBar.layoutParams.height)
            assertEquals("", callBridge(pageWeb, "token", ""))
            AppStorage.saveSession("s3ss10n")
            assertEquals("s3ss10n", callBridge(pageWeb, "token", ""))
            AppStorage.saveSession("")
            callBridge(pageWeb, "share", "Come and play")
            val chooser = shadowOf(page).nextStartedActivity
            assertEquals("Come and play", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            // A guest is asked to sign in, whether the page asks for the login or the settings.
            callBridge(pageWeb, "openLoginPage", "")
            assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
            assertEquals("1", callBridge(pageWeb, "openSettingPage", ""))
            assertEquals(LoginActivity::class.java.name, AppStart.nextStarted().component!!.className)
            assertEquals("1", callBridge(pageWeb, "main", ""))
            assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
            assertTrue(page.isFinishing)
        } finally {
            server.stop()
        }
    }

    /** Follows [link] from [intent] to the game's detail page, plays it there; returns the player. */
    private fun playFromLink(intent: Intent): Activity {
        // The main screen asks the server for the game first; on a slow machine the answer can
        // come after follow has stopped at the main screen.
        val first = AppStart.follow(intent)
        val detail = if (first is MainActivity) AppStart.follow(AppStart.nextStarted()) else first
        assertEquals(DetailMiddleActivity::class.java.name, detail.javaClass.name)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        detail.findViewById<View>(R.id.tag_text).performClick()
        return AppStart.follow(AppStart.nextStarted())
    }

    @Test
    fun theWidgetsAndANotificationsGameLinksReachTheGamesPlayer() {
        val server = AppStart.server()
        try {
            // A widget's game opens the main screen with the game's detail link.
            val app = RuntimeEnvironment.getApplication()
            val widget = Intent(app, MainActivity::class.java).putExtra("url", "/page/detail?code=g004")
            val fromWidget = playFromLink(widget)
            assertEquals(TwoMiniProgramActivity::class.java.name, fromWidget.javaClass.name)
            assertEquals("Blade Rush", text(fromWidget, R.id.tvTitle))
            fromWidget.finish()
            // A notification starts the app with a mini-program link of the game's code.
            val notice = AppStart.launcherIntent().putExtra("url", "/page/miniprogram?code=g004&appId=")
            val fromNotice = playFromLink(notice)
            assertEquals(TwoMiniProgramActivity::class.java.name, fromNotice.javaClass.name)
            assertEquals("Blade Rush", text(fromNotice, R.id.tvTitle))
            assertEquals(page("g004"), shadowOf(web).lastLoadedUrl)
        } finally {
            server.stop()
        }
    }

    @Test
    fun anotherLoadStyleOpensAPlayerThatLoadsTheGameAndRefreshesAfterAFailure() {
        val server = AppStart.server()
        val config = File("stubs/server/data/config.json").readText()
        server.data().replace("config.json", config.replace("\"app_adv_param\": {", "\"app_adv_param\": {\"load_style\": 1,"))
        try {
            val detail = detailOf(AppStart.launch(), "Sky Raider")
            // The home tab applies the config's load_style when the config comes.
            AppStart.idle(0) { !GameCacheConfig.enabled }
            assertFalse(GameCacheConfig.enabled)
            shadowOf(web).performNoPageLoadClientCallbacks()
            detail.findViewById<View>(R.id.tag_text).performClick()
            val open = AppStart.nextStarted()
            assertEquals(OneMiniProgramActivity::class.java.name, open.component!!.className)
            val player = AppStart.follow(open)
            assertEquals(page("g001"), shadowOf(web).lastLoadedUrl)
            assertEquals("Sky Raider", text(player, R.id.tv_mini_name))
            // The cover counts the loading up while the page loads.
            val counted = Regex(" \\([1-9][0-9]*%\\)")
            AppStart.idle(0) { text(player, R.id.tv_mini_progress).matches(counted) }
            assertTrue(text(player, R.id.tv_mini_progress), text(player, R.id.tv_mini_progress).matches(counted))
            assertEquals(View.VISIBLE, player.findViewById<View>(R.id.cl_game_load).visibility)

            // The page fails to load: the player's own refresh shows, and reloads the game.
            shadowOf(web).webViewClient.onReceivedError(web, request(page("g001")), error())
            assertEquals(View.VISIBLE, player.findViewById<View>(R.id.ll_refresh).visibility)
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            player.findViewById<View>(R.id.iv_refresh).performClick()
            assertEquals(View.GONE, player.findViewById<View>(R.id.ll_refresh).visibility)
            AppStart.idle(0) { player.findViewById<View>(R.id.cl_game_load).visibility == View.GONE }
            assertEquals(View.GONE, player.findViewById<View>(R.id.cl_game_load).visibility)
            assertEquals(page("g001"), shadowOf(web).lastLoadedUrl)
        } finally {
            // As a new start of the app has it, for the tests after this one.
            GameCacheConfig.enabled = true
            server.stop()
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClientErrorHostLookup
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    companion object {
        private const val WebViewClientErrorHostLookup = android.webkit.WebViewClient.ERROR_HOST_LOOKUP

        private var bridgeCalls = 0

        /**
         * Calls handler [name] of [view]'s bridge as the page's WebViewJavascriptBridge.callHandler does
         * (through the object the app registers on the WebView); returns what it hands back to the page.
         */
        fun callBridge(view: WebView, name: String, data: String): String {
            val bridge = shadowOf(view).getJavascriptInterface("GPBridgeNative")
            val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
            call.isAccessible = true
            val id = "cb_" + ++bridgeCalls
            call.invoke(bridge, name, data, id)
            var answer: String? = null
            AppStart.idle(0) {
                val script = shadowOf(view).lastEvaluatedJavascript ?: ""
                answer = Regex("_answer\\(\"$id\",(\".*\")\\)").find(script)?.groupValues?.get(1)
                answer != null
            }
            return JSONArray("[$answer]").getString(0)
        }
    }
}
