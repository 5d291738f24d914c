package app.startup

import android.app.Application

/**
 * Last start-up step. It starts nothing of its own: the loop that re-sends statistics reports
 * which failed while the network was down follows the app's time in front (MainAppLifeMonitor
 * starts it when the app comes to the front and stops it when it leaves), so starting it here too
 * would run it twice.
 */
object BackgroundInitializer {
    fun init(application: Application) {}
}
