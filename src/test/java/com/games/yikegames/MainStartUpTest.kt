/*
 * Robolectric tests of the work the app does when it starts, each looking for one effect in
 * AppStorage, in the analytics SDK's shared instance or in the test server's request log and data.
 * Each test sets its precondition before AppStart.launch, waits with AppStart.idle until the
 * effect appears, then asserts and stops the server in finally. The SensorsData instance is shared
 * by all tests, so state left from earlier runs is cleared first and the added listener is removed
 * in finally.
 */
package com.games.yikegames

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.session.AppStorage
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.login.activity.EmailLoginActivity
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.start.activity.StartActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.listener.SAEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The main screen's start-up work: pay method, IP location, test request, play records, splash image. */
@RunWith(RobolectricTestRunner::class)
class MainStartUpTest {

    @Test
    fun thePayMethodForTheAppsLanguageIsStored() {
        // The language is saved before the launch so the start-up work sees "in"; the pay method
        // stored for it is expected to be "1".
        AppStorage.saveLanguage("in")
        val server = AppStart.server()
        try {
            AppStart.launch()
            // An empty pay_method means nothing is stored yet, so the wait ends on any value and
            // the next line checks which one.
            AppStart.idle { AppStorage.getString("pay_method", "") != "" }
            assertEquals("1", AppStorage.getString("pay_method", ""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theIpLocationIsRegisteredAsSuperProperties() {
        // Clearing first keeps the has("ip") wait from being met by properties left over from an
        // earlier test.
        SensorsDataAPI.sharedInstance().clearSuperProperties()
        val server = AppStart.server()
        try {
            AppStart.launch()
            AppStart.idle { SensorsDataAPI.sharedInstance().superProperties.has("ip") }
            val properties = SensorsDataAPI.sharedInstance().superProperties
            // Both values must be the ones the server's location answer gives, registered as super
            // properties unchanged.
            assertEquals("127.0.0.1", properties.getString("ip"))
            assertEquals("localhost", properties.getString("city"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theTestRequestsEndIsTrackedWithItsParams() {
        // A CopyOnWriteArrayList lets trackEvent add events while the test is filtering the list,
        // with no ConcurrentModificationException.
        val events = CopyOnWriteArrayList<JSONObject>()
        val listener = object : SAEventListener {
            override fun trackEvent(event: JSONObject) { events.add(event) }
            override fun login() {}
            override fun logout() {}
            override fun identify() {}
            override fun resetAnonymousId() {}
        }
        /** The properties of the first [name] event tracked whose [key] is [value]. */
        fun tracked(name: String, key: String, value: Any): JSONObject? = events.filter { it.optString("event") == name }
            .map { it.getJSONObject("properties") }.firstOrNull { it.opt(key) == value }
        // The listener is added before the launch so no event of the start is missed.
        SensorsDataAPI.sharedInstance().addEventListener(listener)
        val server = AppStart.server()
        try {
            AppStart.launch()
            AppStart.idle { tracked("interface", "interfaceName", "tester") != null }
            // opt compares with equals, so the value's type matters: code must be the Int 1, while
            // from below is matched as the String "1".
            assertEquals(1, tracked("interface", "interfaceName", "tester")!!.opt("code"))
            assertTrue(tracked("app_request_finish", "from", "1") != null)
        } finally {
            SensorsDataAPI.sharedInstance().removeEventListener(listener)
            server.stop()
        }
    }

    @Test
    fun localPlayRecordsGoToTheSignedInUsersHistoryOnTheServer() {
        // The record is stored locally before the launch and the sign-in, and only after the
        // sign-in can it reach the account's history on the server.
        AppStorage.addPlayRecord(GoodsBean(code = "g003", name = "Tank Storm"))
        val server = AppStart.server()
        try {
            AppStart.launch()
            val login = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.et_email).setText("player@example.com")
            login.findViewById<EditText>(R.id.et_login_password).setText("secret12")
            login.findViewById<View>(R.id.btn_register).performClick()
            // AppStart.follow is given the intent the sign-in started, so the screen the sign-in
            // leads to is opened as well.
            AppStart.follow(AppStart.nextStarted())
            AppStart.idle { server.requests().count { it == "game/syncGameHistory" } == 2 }
            assertEquals("1", AppStorage.getAppConfig().uid)

            // The account's history: the record synced, then the one the account held.
            val mine = Robolectric.buildActivity(LoginPreActivity::class.java).setup().get()
            val rows = mine.findViewById<RecyclerView>(R.id.recycler_history)
            fun names() = (rows.adapter as BaseQuickAdapter<*, *>).data.map { (it as GoodsBean).name }
            // Four rows are expected: the synced Tank Storm first, then the three games the
            // account already held.
            AppStart.idle { names().size == 4 }
            assertEquals(listOf("Tank Storm", "Sky Raider", "Jewel Link", "Turbo Drift"), names())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSplashImageIsSavedAndShownOnTheNextStart() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            AppStart.idle { AppStorage.getFirstScreen() != null }
            // Only the end of the path is checked, because the host depends on the server's
            // address.
            assertTrue(AppStorage.getFirstScreen()!!.sourceUrl!!.endsWith("/img/splash.png"))

            // Building the splash with the launcher intent acts as the next start; a drawable 96
            // pixels wide shows that the saved image was shown.
            val splash = Robolectric.buildActivity(StartActivity::class.java, AppStart.launcherIntent()).setup().get()
            val shown = splash.findViewById<FrameLayout>(R.id.splash_container).getChildAt(0) as ImageView
            assertEquals(96, shown.drawable.intrinsicWidth)
        } finally {
            server.stop()
        }
    }
}
