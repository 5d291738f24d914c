/*
 * Runs the home-screen widget under Robolectric and checks how it gets drawn and what a tap does.
 * Each test places a big-layout widget through the shadowed AppWidgetManager. It then waits until
 * all seven image slots show a bitmap other than the one the first slot started with. The first
 * test also checks the server requests behind the pictures, taps the second entry, and follows the
 * started MainActivity into UrlWebActivity. The second test places the widget before any server
 * runs, so it stays on the placeholder, and only then starts the server and the app. WorkManager
 * is set up anew before each test, and the WidgetHost shadow makes updates sent by component reach
 * every placed widget.
 */
package com.games.yikegames

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.config.WebNavigator
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.widget.widget.RecommendWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/** The home-screen widget: placed by the launcher, drawn by its worker and by the home feed, tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.WidgetHost::class])
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value, so the shadow is looked up again on each use
     * instead of once when the test object is built.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * These are the seven image views of layout_widget_big, and the draw checks go through each of
     * them.
     */
    private val slots = listOf(R.id.iv_widget_img_1, R.id.iv_widget_img_2, R.id.iv_widget_img_3, R.id.iv_widget_img_4,
        R.id.iv_widget_img_5, R.id.iv_widget_img_6, R.id.iv_widget_img_7)

    @Before
    fun workManager() {
        // With SynchronousExecutor, work the app enqueues runs on the calling thread as soon as it
        // is allowed to run, not on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun aPlacedWidgetShowsTheServersGamesAndATapOpensOne() {
        val server = AppStart.server()
        try {
            val id = widgets.createWidget(RecommendWidgetProvider::class.java, R.layout.layout_widget_big)
            // Later checks compare by identity. A slot that still holds this very bitmap object
            // counts as not yet drawn.
            val placeholder = picture(id, slots[0])
            // The app runs for the bound of 20 given to AppStart.idle or until every slot shows
            // another bitmap, and the assert after it fails the test if the pictures never
            // changed.
            AppStart.idle(20) { slots.all { picture(id, it) !== placeholder } }
            assertTrue(slots.none { picture(id, it) === placeholder })
            // The cover of the first of the server's widget games, then the others' logos.
            assertTrue(server.requests().containsAll(listOf("game/getWidget", "img/g001-cover.png", "img/g002.png", "img/g013.png")))

            // The tap must start MainActivity carrying the page url of g002, the second game the
            // server listed, rather than opening UrlWebActivity directly.
            widgets.getViewFor(id).findViewById<android.view.View>(R.id.ll_widget_bg_2).performClick()
            val tap = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            assertEquals(BuildConfig.API_BASE_URL + "page/game/g002", tap.getStringExtra("url"))
            // setup() takes MainActivity through create, start and resume with the tap's intent,
            // so it can pass the url on to UrlWebActivity.
            Robolectric.buildActivity(MainActivity::class.java, tap).setup()
            val game = AppStart.started { it.component?.className == UrlWebActivity::class.java.name }
            assertEquals(BuildConfig.API_BASE_URL + "page/game/g002", (game.getSerializableExtra(WebNavigator.extraKey) as WebBean).content)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aWidgetPlacedOfflineIsDrawnByTheHomeFeed() {
        val id = widgets.createWidget(RecommendWidgetProvider::class.java, R.layout.layout_widget_big)
        val placeholder = picture(id, slots[0])
        // With no server running, idling leaves every slot on the placeholder.
        AppStart.idle(5)
        assertTrue(slots.all { picture(id, it) === placeholder })
        // The periodic redraw waits for its battery constraint.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("AppWidgetWorker").get().single().state)

        val server = AppStart.server()
        try {
            // After AppStart.launch() the slots must change even though the periodic work was last
            // seen enqueued.
            AppStart.launch()
            AppStart.idle(20) { slots.all { picture(id, it) !== placeholder } }
            assertTrue(slots.none { picture(id, it) === placeholder })
        } finally {
            server.stop()
        }
    }

    /**
     * This throws if the slot holds no drawable or holds one that is not a BitmapDrawable.
     */
    private fun picture(id: Int, slot: Int): Bitmap = (widgets.getViewFor(id).findViewById<ImageView>(slot).drawable as BitmapDrawable).bitmap

    /** The widget host: an update for the provider's component redraws each of its widgets, as on a device. */
    @Implements(AppWidgetManager::class)
    class WidgetHost : ShadowAppWidgetManager() {
        @Implementation
        protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
    }
}
