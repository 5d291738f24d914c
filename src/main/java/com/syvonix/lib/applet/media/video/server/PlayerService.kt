package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.media.video.IVideoPlayerService
import com.syvonix.lib.applet.media.video.player.VideoPlayer

/**
 * The service that keeps the applet's video players (PlayerServiceManager binds it), so a player
 * goes on while it leaves its page (picture-in-picture); one player per applet, page and player id.
 */
class PlayerService : Service() {

    private val players = HashMap<String, VideoPlayer>()

    private val binder = object : IVideoPlayerService.Stub() {
        override fun getPlayer(appId: String, pageId: Int, playerId: String): VideoPlayer =
            players.getOrPut("$appId/$pageId/$playerId") { VideoPlayer(this@PlayerService, playerId) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        players.values.forEach { it.release() }
        players.clear()
        super.onDestroy()
    }

    companion object {
        /** Starts the service for [activity]'s applet (its players embedded in the page when [embedded]). */
        @JvmStatic
        fun start(activity: Activity, embedded: Boolean) {
            activity.startService(Intent(activity, PlayerService::class.java).putExtra("isEmbedVideoPlayerWording", embedded))
        }
    }
}
