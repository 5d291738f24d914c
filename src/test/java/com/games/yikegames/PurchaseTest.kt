package com.games.yikegames

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.android.billingclient.api.ProxyBillingActivity
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.ui.activity.PayActivity
import com.games.yikegames.ui.web.UrlWebActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.PlayStore

/** A game's purchases: an order at the server, paid through Google Play (the stand-in of stubs/device) or the checkout page. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val gems = """{"goods_id":"gems_100","goods_name":"100 gems","goods_desc":"A bag of gems","goods_category":"shop",
        |"goods_sub_category":"gems","num":1,"goods_price":0.99,"goods_type":1,"goods_pic":""}""".trimMargin()

    @Test
    fun aGooglePlayPurchaseIsPaidOnlyWhenTheUserPaysAndTheServerMarksTheOrder() {
        val server = AppStart.server()
        val store = PlayStore.install()
        try {
            val player = GamePage.playing(GamesBean(game_title = "Sky Raider", code = "g001", id = 1, screen = 1))
            val page = GamePage(player)

            // The first order finds the products not yet fetched from the store: not paid.
            val first = page.send("createOrder", gems)
            val noDetails = paying(player)
            assertEquals(PayActivity.failCode, shadowOf(noDetails).resultCode)
            assertEquals(-1, JSONObject(page.answer(first)).getInt("code"))

            // The store's dialog closes without payment: not paid, and the order stays unpaid.
            val second = page.send("createOrder", gems)
            val cancelled = paying(player) { proxy -> store.answer(proxy) }
            assertEquals(PayActivity.failCode, shadowOf(cancelled).resultCode)
            assertEquals(-1, JSONObject(page.answer(second)).getInt("code"))
            assertEquals("0", order(page, "YK000002").getString("status"))

            // The user pays: the server checks the purchase, the order is paid, the purchase consumed.
            store.pay()
            val third = page.send("createOrder", gems)
            val paid = paying(player) { proxy -> store.answer(proxy) }
            assertEquals(PayActivity.successCode, shadowOf(paid).resultCode)
            val answer = JSONObject(page.answer(third))
            assertEquals(0, answer.getInt("code"))
            assertEquals("YK000003", answer.getJSONObject("msg").getString("mch_order_no"))
            assertEquals("1", order(page, "YK000003").getString("status"))
            assertTrue(store.consumed(store.purchases().single().getString("purchaseToken")))
        } finally {
            server.stop()
        }
    }

    @Test
    fun withTheWebPayMethodTheOrderOpensTheCheckoutPage() {
        val server = AppStart.server()
        try {
            server.data().replace("payment.json", """{"default": "1"}""")
            val player = GamePage.playing(GamesBean(game_title = "Sky Raider", code = "g001", id = 1, screen = 1))
            val page = GamePage(player)
            val answer = JSONObject(page.call("createOrder", gems))
            assertEquals(0, answer.getInt("code"))
            val order = JSONObject(answer.getString("msg"))
            val checkout = AppStart.nextStarted()
            assertEquals(UrlWebActivity::class.java.name, checkout.component!!.className)
            val screen = Robolectric.buildActivity(UrlWebActivity::class.java, checkout).setup().get()
            AppStart.idle(5)
            val web = AppStart.find(screen.window.decorView) { it is WebView } as WebView
            assertEquals(order.getString("checkout_url"), shadowOf(web).lastLoadedUrl)
            assertTrue(order.getString("checkout_url").endsWith("page/checkout?order=" + order.getString("mch_order_no")))
            assertEquals("0", order(page, order.getString("mch_order_no")).getString("status"))
        } finally {
            server.stop()
        }
    }

    /**
     * The pay screen the player opened for the order, run until it closes with its result, which goes
     * back to the player; [dialog] answers the store's purchase dialog, if the screen opens one.
     */
    private fun paying(player: Activity, dialog: ((Activity) -> Unit)? = null): Activity {
        val started = next(PayActivity::class.java) { shadowOf(player).nextStartedActivityForResult?.intent }
        val pay = Robolectric.buildActivity(PayActivity::class.java, started).setup().get()
        if (dialog != null) {
            val proxy = next(ProxyBillingActivity::class.java) { shadowOf(pay).nextStartedActivity }
            dialog(Robolectric.buildActivity(ProxyBillingActivity::class.java, proxy).setup().get())
        }
        AppStart.idle(20) { pay.isFinishing }
        shadowOf(player).receiveResult(started, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        return pay
    }

    /** The next activity of [screen] started, as [started] gives them (the device starts others too). */
    private fun next(screen: Class<out Activity>, started: () -> Intent?): Intent {
        var found: Intent? = null
        AppStart.idle(20) {
            found = generateSequence(started).firstOrNull { it.component?.className == screen.name }
            found != null
        }
        return found!!
    }

    /** The order's state, as the game queries it. */
    private fun order(page: GamePage, no: String): JSONObject =
        JSONObject(JSONObject(page.call("queryOrder", """{"order_no":"$no"}""")).getString("msg"))
}
