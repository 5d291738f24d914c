package com.games.yikegames

import android.content.Intent
import app.session.AppStorage
import com.blankj.utilcode.util.DeviceUtils
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What an install brings along: the game shared in its referrer, a promoter's code. */
@RunWith(RobolectricTestRunner::class)
class PromoterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theGameSharedInTheReferrerOpensOnTheFirstStart() {
        val server = AppStart.server()
        try {
            // The store's broadcast after an install from a shared game's link (APP's share text makes it).
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                .putExtra("referrer", "utm_source%3Dgoogle-play%26utm_medium%3Dapp_share%26code%3Dg012"))
            AppStart.idle(5) { AppStorage.getShareGameCode() == "g012" }
            val opened = AppStart.launch()
            assertEquals(DetailMiddleActivity::class.java, opened.javaClass)
            assertEquals("Tile Master", (opened.intent.getSerializableExtra("bean") as GoodsBean).name)
            // Once opened, the code is spent.
            assertEquals("", AppStorage.getShareGameCode())
        } finally {
            server.stop()
        }
    }

    @Test
    fun thePromotersCodeIsSentWithTheDeviceOnce() {
        val server = AppStart.server()
        try {
            // As the login screen's invite dialog keeps it.
            AppStorage.savePromoter("80417")
            AppStart.launch()
            AppStart.idle(20) { server.data().records("devices").isNotEmpty() }
            val sent = server.data().records("devices").single()
            assertEquals(listOf("80417", DeviceUtils.getModel(), DeviceUtils.getUniqueDeviceId()),
                listOf("code", "device", "dvid").map { sent.get(it).asString })

            AppStart.launch()
            assertEquals(1, server.data().records("devices").size)
        } finally {
            server.stop()
        }
    }
}
