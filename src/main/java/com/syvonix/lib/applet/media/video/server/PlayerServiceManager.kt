/*
 * Keeps one process-wide cache of video player contexts, keyed by app, page and player id, whose
 * players come from a bound PlayerService. createPlayerContext either moves a reusable player to a
 * new key or binds the service and wraps the player it returns. Callbacks wait in onConnectedTasks
 * until onServiceConnected runs them. An entry is stored before the asynchronous bind, so an entry
 * with a null player marks a player still on its way.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IVideoPlayerService
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext
import com.syvonix.lib.applet.modules.ext.dispatchAll
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList

object PlayerServiceManager {

    private const val TAG = "PlayerServiceManager"

    /**
     * Set in onServiceConnected and cleared by the death recipient; isReady also checks that the
     * binder is still alive.
     */
    private var playerBinder: IVideoPlayerService? = null

    /**
     * Callbacks waiting for the connection; they run once and the queue is emptied.
     */
    private var onConnectedTasks = LinkedList<Runnable>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service.let {
                IVideoPlayerService.Stub.asInterface(it)
            }

            try {
                // The death notification clears playerBinder, so isReady turns false and the next
                // request binds again; a failure to link is only printed.
                binder.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Stored before the queue runs because every queued task reads playerBinder!!.
            playerBinder = binder

            onConnectedTasks.dispatchAll { it.run() }
            onConnectedTasks.clear()
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    private val playerCache = HashMap<Key, Wrapper>()

    private data class Key(val appId: String, val pageId: Int, val playerId: String)

    /**
     * The player is mutable so the entry can exist before the player arrives; release drops the
     * reference after releasing the player.
     */
    private data class Wrapper(var player: VideoPlayerContext? = null) {
        fun release() {
            player?.release()
            player = null
        }
    }

    fun isReady(): Boolean {
        val binder = playerBinder?.asBinder()
        return binder != null && binder.isBinderAlive
    }

    // Tasks are queued only while a bind is in progress
    private fun isConnecting(): Boolean {
        return onConnectedTasks.isNotEmpty()
    }

    fun createPlayerContext(
        host: Host,
        pageId: Int,
        playerId: String,
        oldPlayerId: String? = null,
        reusePlayer: VideoPlayerContext? = null,
        onGet: (VideoPlayerContext) -> Unit
    ) {
        val appId = host.appId
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            playerCache[key] = Wrapper()
            // Reuse happens only when the player reports itself reusable and its reuse tag equals
            // oldPlayerId; otherwise a new player is bound.
            if (reusePlayer != null && reusePlayer.isReusable() && oldPlayerId == reusePlayer.getReuseTag()) {
                playerCache[key]?.player = reusePlayer
                // The old key is removed without releasing, since the same player now lives under
                // the new key.
                playerCache.remove(Key(appId, reusePlayer.getPageId(), reusePlayer.getPlayerId()))
                reusePlayer.resetState()
                reusePlayer.setPageId(pageId)
                reusePlayer.setPlayerId(playerId)
                reusePlayer.setReused(true)
                onGet(reusePlayer)
            } else {
                obtainPlayer(host, pageId, playerId) { player ->
                    val newPlayer = VideoPlayerContext(host, player)
                    // If the entry was destroyed before the bind finished, the player is
                    // released instead of cached, and onGet does not receive it.
                    val entry = playerCache[key]
                    if (entry == null) {
                        newPlayer.release()
                    } else {
                        entry.player = newPlayer
                        onGet(newPlayer)
                    }
                }
            }
        } else {
            // An entry whose player is still pending gives no callback here.
            wrapper.player?.let(onGet)
        }
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        wrapper?.release()
        playerCache.remove(key)
    }

    private fun bindService(context: Context, isEmbedVideoPlayerWording: Boolean, onReady: (IVideoPlayerService) -> Unit) {
        // Three paths: a live binder runs onReady at once, a pending bind queues it, and otherwise
        // a new bind is started and the task is queued.
        if (isReady()) {
            if (isEmbedVideoPlayerWording) {
                PlayerService.start(context as Activity, true)
            }
            onReady(playerBinder!!)
        } else if (isConnecting()) {
            onConnectedTasks.add(Runnable {
                onReady(playerBinder!!)
            })
        } else {
            val intent = Intent(context.applicationContext, PlayerService::class.java)
            intent.putExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayerWording)
            intent.putExtra("isLogEnable", FLog.isEnableLog)
            // Binds through the application context, so the connection is not held by the passed
            // activity.
            context.applicationContext.bindService(
                intent,
                connection,
                Context.BIND_AUTO_CREATE
            )
            if (isEmbedVideoPlayerWording) {
                PlayerService.start(context as Activity, true)
            } else {
                context.applicationContext.startService(intent)
            }
            // Added right after the bind request, so it runs when onServiceConnected dispatches
            // the queue.
            onConnectedTasks.add(Runnable {
                onReady(playerBinder!!)
            })
        }
    }

    private fun obtainPlayer(host: Host, pageId: Int, playerId: String, onGet: (VideoPlayer) -> Unit) {
        val activity = host.activity
        val isEmbedVideoPlayerWording =
            host.getCurrentPageView()?.pageCore?.embeddedManager?.isEmbedded() ?: false
        bindService(activity, isEmbedVideoPlayerWording) { binder ->
            val player = binder.getPlayer(host.appId, pageId, playerId)
            val cacheDir = StorageUtil.getImageLoaderPath(activity)
            // Each player gets the image loader storage path as its cache directory.
            player.setup(
                PlayerConfig(
                    cacheDir = cacheDir
                )
            )
            onGet(player)
        }
    }

    fun obtainPlayerContext(
        appId: String,
        pageId: Int,
        playerId: String,
        onGet: (VideoPlayerContext) -> Unit
    ) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            // No entry means createPlayerContext was never called for this key, so onGet is not
            // called.
            FLog.d(TAG, "You need call createPlayerContext before obtainPlayerContext")
        } else if (wrapper.player == null) {
            // A pending entry defers the lookup to the connection queue, which then delivers
            // whatever player the cache holds at that time, or nothing if the entry was destroyed.
            onConnectedTasks.add(Runnable {
                getPlayerContext(appId, pageId, playerId)?.let(onGet)
            })
        } else {
            getPlayerContext(appId, pageId, playerId)?.let(onGet)
        }
    }

    fun getPlayerBinder(): IVideoPlayerService? {
        return playerBinder
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): VideoPlayerContext? {
        return playerCache[Key(appId, pageId, playerId)]?.player
    }

    /**
     * Only the binder is cleared; cached contexts stay in playerCache.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        playerBinder = null
    }
}
