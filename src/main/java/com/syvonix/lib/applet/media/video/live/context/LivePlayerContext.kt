/*
 * Wraps one live player, its native view and its page so the player can be played, stopped and
 * handed over to the picture-in-picture window that PlayerWindowManager runs. Every command builds
 * a fresh event handler from the player and its view, so a command does nothing when either is
 * null. The pip methods delegate to PlayerWindowManager by host, and startPipMode acts only while
 * pipAllowed is true.
 */
package com.syvonix.lib.applet.media.video.live.context

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LiveCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MD5Utils

class LivePlayerContext(
    val host: Host,
    val player: ILivePlayer?,
    val innerPlayer: View?,
    val pageCore: PageCore?
) {
    var pipAllowed: Boolean = false
    var isPlaying: Boolean = false
    var md5Key: String = ""
        private set

    /** Marked when the player is left to the picture-in-picture window (PlayerWindowManager): its page no longer drives it. */
    var isStopped: Boolean = false
        private set

    fun setStopped(stopped: Boolean) {
        isStopped = stopped
    }

    private fun createEventHandler(): ILivePlayer.EventHandler? {
        return if (innerPlayer != null && player != null) {
            player.onCreateEventHandler(
                host.activity,
                player.showNativeViewParams.nativeViewId,
                innerPlayer
            )
        } else {
            null
        }
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePlayerPipMode(host)
    }

    fun stopPipMode(nextPipIdentity: LivePlayerContext? = null) {
        PlayerWindowManager.stopLivePlayerPipMode(host, nextPipIdentity)
    }

    fun getNativeViewId(): String? {
        return player?.showNativeViewParams?.nativeViewId
    }

    fun getLivePlayerParams() = player?.livePlayerParams


    fun computeMd5Key() {
        if (md5Key.isNotEmpty()) return
        // Hashes the page path joined with the source. A null path or source is concatenated as
        // the text "null". Once set, later calls keep the first key.
        md5Key = MD5Utils.getMD5String(pageCore?.path + getLivePlayerParams()?.src)
    }

    /**
     * Plays when initial is true or when autoplay is not true, so a later call with autoplay on is
     * skipped. Without params nothing happens.
     */
    fun play(initial: Boolean = false) {
        createEventHandler()?.let {
            getLivePlayerParams()?.let { params ->
                if (!initial && params.autoplay == true) {
                    //no-op
                } else {
                    it.livePlayerPlay(emptyMap(), LiveCallback())
                }
            }
        }
    }

    fun startPipMode(exitForeground: Boolean = true) {
        if (pipAllowed) {
            PlayerWindowManager.startLivePlayerPipMode(this, exitForeground)
        }
    }

    fun stop() {
        createEventHandler()?.liveplayerStop(emptyMap(), LiveCallback())
    }

    fun isInPipMode(): Boolean {
        return PlayerWindowManager.isLivePlayerInPipMode(host)
    }
}
