/*
 * A foreground service keeps the process alive while its notification shows. Calling start asks
 * the system to run the service in the foreground. onStartCommand then creates the channel and
 * posts the notification through startForeground. Calling stop ends the service and removes the
 * notification.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R

/** Keeps the applet's process running while its location updates go on in the background: a foreground service, shown by its notification. */
class FinAppLocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = getString(R.string.fin_applet_scope_location_background)
        // Notification channels exist only from Android O (API 26) on. Creating a channel again
        // with an existing id is allowed, so every start can repeat it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW))
        }
        // After startForegroundService, the service must call startForeground within the system's
        // time limit. The small icon is the app's own icon from its manifest.
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(applicationInfo.icon).setContentTitle(title).build())
        // With START_NOT_STICKY, the system does not recreate the service after the process is
        // killed, so start has to be called again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "fin_applet_location"
        private const val NOTIFICATION_ID = 0x10C

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FinAppLocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }
}
