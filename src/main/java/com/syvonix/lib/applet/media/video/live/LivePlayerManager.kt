/*
 * Keeps process-wide maps of live-player implementations and their contexts, and picks each host's
 * player class by reflection. createPlayer stores under the caller's id, but createPlayerContext
 * stores under the player's native view id, so the two maps may use different keys. destroyPlayer
 * unregisters a player and then tells it to tear down. Contexts are only dropped through
 * removePlayerContext.
 */
package com.syvonix.lib.applet.media.video.live

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.context.LivePlayerContext
import com.syvonix.lib.applet.page.PageCore

/**
 * 直播组件管理器
 *
 */
object LivePlayerManager {

    private val players = mutableMapOf<String, ILivePlayer>()
    private val playerContexts = mutableMapOf<String, LivePlayerContext>()

    /**
     * Only a non-null implementation is stored, and it replaces any earlier entry with the same
     * id.
     */
    fun createPlayer(host: Host, playerId: String): ILivePlayer? {
        return createImpl(host)?.also { players[playerId] = it }
    }

    /**
     * Reads the class name under "live-player" and tries a constructor that takes Host, then falls
     * back to the no-arg constructor. A missing name gives null. An unknown class, a failed
     * fallback or a failed cast prints the stack trace and returns null.
     */
    fun createImpl(host: Host): ILivePlayer? {
        return try {
            host.getComponentClassNames()?.get("live-player")?.let {
                val livePlayerClass = Class.forName(it)
                try {
                    livePlayerClass.getConstructor(Host::class.java).newInstance(host) as ILivePlayer
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: livePlayerClass.newInstance() as ILivePlayer
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getPlayer(playerId: String): ILivePlayer? {
        return players[playerId]
    }

    fun destroyPlayer(context: Context, playerId: String, innerPlayer: View) {
        players.remove(playerId)?.onDestroyLivePlayer(context, playerId, innerPlayer)
    }

    fun createPlayerContext(
        host: Host,
        player: ILivePlayer?,
        innerPlayer: View?,
        pageCore: PageCore?
    ): LivePlayerContext? {
        // Both the player and its view are required, otherwise nothing is registered. A second
        // context for the same native view id replaces the first.
        return if (player != null && innerPlayer != null) {
            LivePlayerContext(host, player, innerPlayer, pageCore).also {
                playerContexts[player.showNativeViewParams.nativeViewId] = it
            }
        } else null
    }

    fun getPlayerContext(playerId: String): LivePlayerContext? {
        return playerContexts[playerId]
    }

    fun removePlayerContext(playerId: String): LivePlayerContext? {
        return playerContexts.remove(playerId)
    }
}
