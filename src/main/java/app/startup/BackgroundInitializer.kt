package app.startup

import android.app.Application
import com.games.yikegames.uitl.EventTracker

/**
 * Last start-up step: starts the background loop that re-sends statistics reports which failed
 * while the network was down.
 */
object BackgroundInitializer {
    fun init(application: Application) {
        EventTracker.scheduleNetworkCheck()
    }
}
