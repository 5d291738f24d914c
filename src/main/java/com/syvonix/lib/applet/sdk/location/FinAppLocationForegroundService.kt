package com.syvonix.lib.applet.sdk.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps the applet's process running while its location updates go on in the background. */
class FinAppLocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, FinAppLocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }
}
