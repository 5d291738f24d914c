package com.games.yikegames

import app.session.AppStorage
import com.applovin.mediation.ads.MaxAppOpenAd
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.CustomAppParams
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.start.activity.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.AdNetwork

/** Ads from the ad SDK (its networks are the stand-ins of stubs/device): the splash's open ad. */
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
}
