/*
 * Drives a push message end to end under Robolectric. A push broadcast is delivered to the app and
 * the notification it produces is checked. Its content intent is then fired, and each activity the
 * click reaches is built in turn: OneSignal's opened-activity, then MainActivity, then the detail
 * screen. WorkManager is set up before launch, and the local server is stopped in finally so no
 * other test sees it.
 */
package com.games.yikegames

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.onesignal.notifications.activities.NotificationOpenedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: a message as the push service delivers it to OneSignal, shown, then tapped. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTappedNotificationOpensThePageItsDataNames() {
        val server = AppStart.server()
        try {
            // OneSignal shows notifications through WorkManager.
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            AppStart.launch()
            // The broadcast uses the push service's receive action and is addressed to this
            // package. The custom extra carries the in-app path the tap should open, and title and
            // alert become the notification's text.
            app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).addCategory(app.packageName)
                .putExtra("custom", """{"i":"6a5c0b1e-0d7f-4c52-9a51-1f2e3d4c5b6a","a":{"url":"/page/detail?code=g012"}}""")
                .putExtra("title", "Tile Master").putExtra("alert", "A new game to try"))
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // The notification is posted asynchronously, so the test waits until the shadow
            // manager has recorded one. single then fails if more than one was posted.
            AppStart.idle(20) { notifications.allNotifications.isNotEmpty() }
            val shown = notifications.allNotifications.single()
            assertEquals("Tile Master", shown.extras.getString("android.title"))

            // Firing the content intent acts as the tap. Robolectric only records the activities
            // this starts, so each step below builds the recorded activity itself.
            shown.contentIntent.send()
            // The tap reaches OneSignal's own activity (declared from its library manifest), which hands the click on.
            val tap = AppStart.started { it.component?.className == NotificationOpenedActivity::class.java.name }
            Robolectric.buildActivity(NotificationOpenedActivity::class.java, tap).setup()
            // OneSignal also brings the app to the front (the launcher's splash), before or after.
            val page = AppStart.started { it.hasExtra("url") }
            assertEquals(MainActivity::class.java.name, page.component!!.className)
            assertEquals("/page/detail?code=g012", page.getStringExtra("url"))
            // Once MainActivity is set up with that intent, it reads the url and starts the detail
            // screen for code g012. That screen's bean carries the name the push title used.
            Robolectric.buildActivity(MainActivity::class.java, page).setup()
            val detail = AppStart.started { it.component?.className == DetailMiddleActivity::class.java.name }
            assertEquals("Tile Master", (detail.getSerializableExtra("bean") as GoodsBean).name)
        } finally {
            server.stop()
        }
    }
}
