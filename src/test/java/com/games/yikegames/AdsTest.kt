package com.games.yikegames

import ad.api.AdMainApi
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gamelist.RankFragment
import app.screen.DensityUtils
import app.session.AppStorage
import app.util.TopOnAdManager
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.CustomAppParams
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.ui.activity.AdActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.HomeGamesAdapter
import com.games.yikegames.ui.start.activity.StartActivity
import com.google.android.material.tabs.TabLayout
import com.jeremyliao.liveeventbus.LiveEventBus
import com.syvonix.lib.applet.interfaces.ICallback
import com.jeremyliao.liveeventbus.ipc.consts.IpcConst
import com.jeremyliao.liveeventbus.ipc.receiver.LebIpcReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.AdNetwork
import java.nio.file.Files
import java.nio.file.Paths

/** Ads from the ad SDK, whose networks are the stand-in of stubs/device: the splash's open ad, the game's ad screen, ad rows. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun splashShowsTheOpenAdUntilItClosesAndWithoutAnAdGoesOnAfterItsWait() {
        val server = AppStart.server()
        try {
            AppStorage.saveFirstOpen(false)
            AppStorage.saveAppConfig(ConfigBean(app_adv_param = CustomAppParams(show_app_open_ad = 1)))
            // The ad SDK starts with the app and then makes the open-ad manager, which loads an ad:
            // a network answers with one.
            AppStart.idle(0) { APP.appOpenManager != null }
            val openAd = AdNetwork.adOf(APP.appOpenManager!!, MaxAppOpenAd::class.java)
            AdNetwork.fill(openAd, "Pangle")
            AppStart.idle(0) { openAd.isReady }

            val app = shadowOf(RuntimeEnvironment.getApplication())
            Robolectric.buildActivity(StartActivity::class.java, AppStart.launcherIntent()).setup()
            // The ad is on: the splash stays well past its 3.5 s wait.
            AppStart.idle(60)
            assertNull(app.nextStartedActivity)
            AdNetwork.close()
            assertEquals(MainActivity::class.java.name, AppStart.nextStarted().component!!.className)

            // The next start finds no ad: the splash waits its 3.5 s, then goes on.
            Robolectric.buildActivity(StartActivity::class.java, AppStart.launcherIntent()).setup()
            AppStart.idle(30)
            assertNull(app.nextStartedActivity)
            AppStart.idle(10)
            assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aGamesAdOpensTheAdScreenWhoseResultTheGameGets() {
        // LiveEventBus registers its broadcast receiver (events across processes) once per process;
        // Robolectric keeps the library's statics from an earlier test but not its receivers.
        val app = RuntimeEnvironment.getApplication()
        if (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(IpcConst.ACTION) }) {
            app.registerReceiver(LebIpcReceiver(), IntentFilter(IpcConst.ACTION))
        }
        val rewards = mutableListOf<String>()
        LiveEventBus.get<String>("event_reward_success").observeForever { rewards += "success" }
        LiveEventBus.get<String>("event_reward_failure").observeForever { rewards += "failure" }
        val player = GamePage.playing(GamesBean(game_title = "Sky Raider", code = "g001", id = 1, screen = 1,
            compressed = "https://games.example/play/g001/"))
        val page = GamePage(player)

        // No ad yet: the game hears "not ready" and no ad screen opens.
        assertEquals("Not Ready", JSONObject(page.call("showAd", """{"adStyle":"Interstitial","adId":"a1"}""")).getString("error"))
        assertNull(shadowOf(player).nextStartedActivityForResult)

        // The game loads one; a network answers the load.
        val load = page.send("loadAd", """{"adStyle":"Interstitial","adId":"a1"}""")
        AppStart.idle(2)
        AdNetwork.fill(AdNetwork.adOf(TopOnAdManager, MaxInterstitialAd::class.java), "Mintegral")
        assertEquals(0, JSONObject(page.answer(load)).getInt("code"))

        // Shown on the ad screen; the game hears success once it closes.
        val show = page.send("showAd", """{"adStyle":"Interstitial","adId":"a1"}""")
        AppStart.idle(2)
        val started = shadowOf(player).nextStartedActivityForResult
        assertEquals(AdActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(AdActivity::class.java, started.intent).setup().get()
        AppStart.idle(2)
        assertEquals(listOf("success"), rewards)
        AdNetwork.close()
        AppStart.idle(10) { screen.isFinishing }
        assertEquals(AdActivity.getSuccessCode(), shadowOf(screen).resultCode)
        shadowOf(player).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val shown = JSONObject(page.answer(show))
        assertEquals(0, shown.getInt("code"))
        assertEquals("a1", shown.getString("result"))

        // The rewarded screen without a rewarded ad: the failure result, once the screen is left.
        AdActivity.startRewarded(player, "r1", "level2", 1001)
        val rewarded = shadowOf(player).nextStartedActivityForResult
        val empty = Robolectric.buildActivity(AdActivity::class.java, rewarded.intent).setup().get()
        AppStart.idle(2)
        empty.onBackPressed()
        assertTrue(empty.isFinishing)
        assertEquals(AdActivity.getFailureCode(), shadowOf(empty).resultCode)
        assertEquals("r1", JSONObject(shadowOf(empty).resultIntent.getStringExtra("data")!!).getString("result"))
        assertEquals(listOf("success", "failure"), rewards)
    }

    @Test
    fun aMiniGamesAdCallOpensTheAdScreenAndTheApiAnswersFromIt() {
        // The applet runtime hands a mini-game's ad calls to the app's API; the screens it opens go
        // on the applet's screen, whose results the runtime hands back.
        val applet = Robolectric.buildActivity(Activity::class.java).setup().get()
        val api = AdMainApi(RuntimeEnvironment.getApplication()).apply { apis() }
        val call = AppletCall(applet)
        val ad = JSONObject("""{"adStyle":"Interstitial","adId":"m1"}""")
        api.invoke("showAd", ad, call)
        assertEquals(listOf("fail m1"), call.answers)

        api.invoke("loadAd", ad, call)
        AppStart.idle(2)
        AdNetwork.fill(AdNetwork.adOf(TopOnAdManager, MaxInterstitialAd::class.java), "UnityAds")
        AppStart.idle(10) { call.answers.size == 2 }
        assertEquals("success m1", call.answers[1])

        api.invoke("showAd", ad, call)
        val started = shadowOf(applet).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(AdActivity::class.java, started.intent).setup().get()
        AppStart.idle(2)
        AdNetwork.close()
        AppStart.idle(10) { screen.isFinishing }
        api.onActivityResult(started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent, call)
        assertEquals(setOf("success m1"), call.answers.drop(2).toSet())
    }

    /** The runtime's side of an applet API call: the answers, and the screens opened on the applet's screen. */
    private class AppletCall(private val applet: Activity) : ICallback {
        val answers = mutableListOf<String>()
        override fun onSuccess(result: JSONObject) { answers += "success " + result.optString("result") }
        override fun onFail(result: JSONObject) { answers += "fail " + result.optString("result") }
        override fun onFail() { answers += "fail" }
        override fun startActivity(intent: Intent) = applet.startActivity(intent)
        override fun startActivityForResult(intent: Intent, requestCode: Int) = applet.startActivityForResult(intent, requestCode)
    }

    @Test
    fun anAdRowShowsTheBannerANetworkFillsAndARowWithoutAnAdStaysEmpty() {
        val server = AppStart.server()
        try {
            // The server's config puts an ad row third in the home feed.
            val config = Files.readString(Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "data", "config.json"))
            server.data().replace("config.json", config.replace("\"app_adv_flag\": \"\"", "\"app_adv_flag\": \"2\""))
            val main = AppStart.launch() as MainActivity
            val home = main.findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = home.adapter as HomeGamesAdapter
            // The row goes in when both the feed and the config are there, whichever comes last.
            AppStart.idle(0) { adapter.data.any { it.style_type == "-2" } }
            val row = adapter.data.indexOfFirst { it.style_type == "-2" } + adapter.headerLayoutCount
            assertEquals(2, row - adapter.headerLayoutCount)
            home.scrollToPosition(row)
            AppStart.idle(5) { home.findViewHolderForAdapterPosition(row) != null }
            val banner = AppStart.find(home.findViewHolderForAdapterPosition(row)!!.itemView) { it is MaxAdView } as MaxAdView
            assertNull(AppStart.find(banner) { it is TextView })
            AdNetwork.fill(banner, "Vungle")
            AppStart.idle(5) { AppStart.find(banner) { it is TextView } != null }
            assertEquals(DensityUtils.dp(main, 250), banner.layoutParams.height)

            // The ranking's ad row, the fifth, waits for a native ad that no network sends.
            main.findViewById<TabLayout>(R.id.tab_main).getTabAt(1)!!.view.performClick()
            val rank = main.supportFragmentManager.fragments.filterIsInstance<RankFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.recyclerView)
            AppStart.idle(20) { (rank.adapter?.itemCount ?: 0) > 5 }
            rank.scrollToPosition(4)
            AppStart.idle(5) { rank.findViewHolderForAdapterPosition(4) != null }
            val slot = rank.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<FrameLayout>(R.id.fl_ad_container)
            assertEquals(View.VISIBLE, slot.visibility)
            assertEquals(0, slot.childCount)
        } finally {
            server.stop()
        }
    }
}
