package com.games.yikegames

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.start.activity.StartActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.ApiServer
import java.time.Duration

/**
 * The program's start as a device would do it, with Robolectric as the device: the LAUNCHER activity
 * from the manifest, then each activity it starts, until one stays on screen.
 */
object AppStart {
    /** Starts the API server replacement on the port of BuildConfig.API_BASE_URL. */
    fun server(): ApiServer = ApiServer.start(java.net.URI(BuildConfig.API_BASE_URL).port)

    /**
     * Runs the main looper for [steps] turns of 100 ms of its clock, giving the app's network
     * threads 50 ms of real time each turn; stops early once [done] holds. A [done] that still
     * fails then gets [slack] turns more, of 100 ms of real time each (slow machines). While the
     * other threads run, what they post to the main thread runs at once, as on a device.
     */
    fun idle(steps: Int = 20, slack: Int = 600, done: (() -> Boolean)? = null) {
        val main = shadowOf(Looper.getMainLooper())
        repeat(steps + if (done == null) 0 else slack) { turn ->
            main.idleFor(Duration.ofMillis(100))
            if (done?.invoke() == true) return
            val until = System.nanoTime() + (if (turn < steps) 50 else 100) * 1_000_000L
            while (System.nanoTime() < until) {
                main.idle()
                Thread.sleep(1)
            }
        }
        main.idle()
    }

    /** The launcher intent, as the home screen sends it. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity in the manifest")
    }

    /**
     * Starts [intent]'s activity on a device where notifications are allowed (else the main screen asks
     * for them) and follows the activities it starts; returns the last one.
     */
    fun follow(intent: Intent, maxHops: Int = 5): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var controller = build(intent)
        repeat(maxHops) {
            var next: Intent? = null
            // The splash always goes on; the last screen opens nothing more, so no long wait there.
            idle(if (controller.get() is StartActivity) 120 else 30, slack = if (controller.get() is StartActivity) 900 else 0) {
                next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    ?: shadowOf(controller.get()).nextStartedActivity
                next != null
            }
            controller = build(next ?: return controller.get())
        }
        return controller.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): ActivityController<out Activity> {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The next activity the app starts, waited for (slow machines). */
    fun nextStarted(): Intent {
        var next: Intent? = null
        idle(60) { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        return next!!
    }

    /** The next activity the app starts that [match] takes, waited for; those before it are passed over. */
    fun started(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        idle(60) { found = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull(match); found != null }
        return found ?: error("no such activity started")
    }

    /** The first view of [v]'s tree, [v] itself included, that [match] takes. */
    fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The program's start; on the main screen, it waits for the home tab's feed too (slow machines). */
    fun launch(): Activity {
        return follow(launcherIntent()).also { screen ->
            val feed = (screen as? MainActivity)?.findViewById<RecyclerView>(R.id.recyclerView) ?: return@also
            idle(0) { (feed.adapter as? BaseQuickAdapter<*, *>)?.data?.isNotEmpty() == true }
        }
    }
}
