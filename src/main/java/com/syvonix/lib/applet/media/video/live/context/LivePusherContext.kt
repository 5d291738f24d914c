/*
 * Wraps one live pusher, its native view and its page so pushing can be started, stopped and
 * handed over to the picture-in-picture window of PlayerWindowManager. Every command builds a
 * fresh event handler from the pusher and its view, and the command is skipped when either is
 * null. Pip calls go to PlayerWindowManager keyed by host, and startPipMode acts only while
 * pipAllowed is true.
 */
package com.syvonix.lib.applet.media.video.live.context

import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LiveCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MD5Utils

class LivePusherContext(
    val host: Host,
    val pusher: ILivePusher?,
    val innerPusher: View?,
    val pageCore: PageCore?
) {
    var pipAllowed: Boolean = false
    var isPlaying: Boolean = false
    var md5Key: String = ""
        private set

    /** Marked when the pusher is left to the picture-in-picture window (PlayerWindowManager): its page no longer drives it. */
    var isStopped: Boolean = false
        private set

    fun setStopped(stopped: Boolean) {
        isStopped = stopped
    }

    private fun createEventHandler(): ILivePusher.EventHandler? {
        return if (innerPusher != null && pusher != null) {
            pusher.onCreateEventHandler(
                host.activity,
                pusher.showNativeViewParams.nativeViewId,
                innerPusher
            )
        } else {
            null
        }
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePusherPipMode(host)
    }

    fun stopPipMode(nextPipIdentity: LivePusherContext? = null, exitForeground: Boolean = true) {
        PlayerWindowManager.stopLivePusherPipMode(host, nextPipIdentity, exitForeground)
    }

    fun getNativeViewId(): String? {
        return pusher?.showNativeViewParams?.nativeViewId
    }

    fun getLivePusherParams() = pusher?.livePusherParams


    fun computeMd5Key() {
        if (md5Key.isNotEmpty()) return
        // The key stays empty while the page path or the url is null or empty, so a later call
        // retries once both exist. After that the key is fixed.
        md5Key = buildMd5Key(pageCore, getLivePusherParams()?.url)
    }

    /**
     * Starts when initial is true or when autopush is not true, so a non-initial call with
     * autopush on is skipped. Missing params mean no start.
     */
    fun start(initial: Boolean = false) {
        createEventHandler()?.let {
            getLivePusherParams()?.let { params ->
                if (!initial && params.autopush == true) {
                    //no-op
                } else {
                    it.livePusherStart(emptyMap(), LiveCallback())
                }
            }
        }
    }

    fun startPipMode(exitForeground: Boolean = true) {
        if (pipAllowed) {
            PlayerWindowManager.startLivePusherPipMode(this, exitForeground)
        }
    }

    fun stop() {
        createEventHandler()?.livePusherStop(emptyMap(), LiveCallback())
    }

    fun isInPipMode(): Boolean {
        return PlayerWindowManager.isLivePusherInPipMode(host)
    }

    companion object {
        /**
         * Returns "" when either part is null or empty, otherwise the MD5 of the path followed by
         * the source. For example, path "p" and source "s" hash the string "ps".
         */
        fun buildMd5Key(pageCore: PageCore?, playerSrc: String?): String {
            return if (pageCore?.path.isNullOrEmpty() || playerSrc.isNullOrEmpty()) {
                ""
            } else {
                MD5Utils.getMD5String(pageCore?.path + playerSrc)
            }
        }
    }
}
