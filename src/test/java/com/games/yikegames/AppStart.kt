package com.games.yikegames

import android.app.Activity
import android.content.Intent
import android.os.Looper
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

    fun idle(ms: Long = 500) {
        val deadline = System.currentTimeMillis() + ms * 20
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (ApiServer.busy() && System.currentTimeMillis() < deadline)
    }

    /** The launcher intent, as the home screen sends it. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity in the manifest")
    }

    /** Starts [intent]'s activity and follows the activities it starts; returns the last one. */
    fun follow(intent: Intent, maxHops: Int = 5): Activity {
        var controller = build(intent)
        repeat(maxHops) {
            idle()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: shadowOf(controller.get()).nextStartedActivity ?: return controller.get()
            controller = build(next)
        }
        idle()
        return controller.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): ActivityController<out Activity> {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun launch(): Activity = follow(launcherIntent())
}
