package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.context.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.context.LivePusherContext
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext

/**
 * The layer over an applet screen's content (PlayerWindowManager keeps one per activity) that shows
 * the picture-in-picture players (a video, a live player, a live pusher), each at the spot it took
 * on its page, and the full-screen video player.
 */
@SuppressLint("ViewConstructor")
class PlayerWindow(private val host: Host) : FrameLayout(host.activity) {

    private var videoPip: VideoPlayerView? = null
    private var livePlayerPip: Pip? = null
    private var livePusherPip: Pip? = null

    var fullscreenPlayer: VideoPlayerView? = null
        private set

    /** A live component's view in the window, and where it stood on its page. */
    private class Pip(val view: View, val parent: ViewGroup?, val index: Int, val params: ViewGroup.LayoutParams?)

    fun isVideoInPip() = videoPip != null

    fun isLivePlayerInPip() = livePlayerPip != null

    fun isLivePusherInPip() = livePusherPip != null

    fun showVideoPip(playerContext: VideoPlayerContext, rect: Rect) {
        val view = VideoPlayerView(context, playerContext.getPageId(), playerContext.getPlayerId())
        addAt(view, rect)
        playerContext.attachPlayerView(view)
        videoPip = view
    }

    fun showLivePlayerPip(playerContext: LivePlayerContext, rect: Rect) {
        livePlayerPip = playerContext.innerPlayer?.let { moveIn(it, rect) }
    }

    fun showLivePusherPip(pusherContext: LivePusherContext, rect: Rect) {
        livePusherPip = pusherContext.innerPusher?.let { moveIn(it, rect) }
    }

    /** The video leaves the window (its page's view takes it again). */
    fun stopVideoPip() {
        videoPip?.let { removeView(it) }
        videoPip = null
    }

    /** The live player goes back to its spot on its page. */
    fun stopLivePlayerPip() {
        livePlayerPip?.let { moveBack(it) }
        livePlayerPip = null
    }

    fun stopLivePusherPip() {
        livePusherPip?.let { moveBack(it) }
        livePusherPip = null
    }

    /** Closing takes the player away from the window without handing it back. */
    fun closeVideoPlayer() {
        videoPip?.let { view ->
            view.playerContext?.release()
            removeView(view)
        }
        videoPip = null
    }

    fun closeLivePlayer() {
        livePlayerPip?.let { removeView(it.view) }
        livePlayerPip = null
    }

    fun closeLivePusher() {
        livePusherPip?.let { removeView(it.view) }
        livePusherPip = null
    }

    /** After a rotation, each picture-in-picture view is kept inside the window. */
    fun onScreenChanged() {
        post {
            listOfNotNull(videoPip, livePlayerPip?.view, livePusherPip?.view).forEach { view ->
                val params = view.layoutParams as? LayoutParams ?: return@forEach
                params.leftMargin = params.leftMargin.coerceIn(0, (width - params.width).coerceAtLeast(0))
                params.topMargin = params.topMargin.coerceIn(0, (height - params.height).coerceAtLeast(0))
                view.layoutParams = params
            }
        }
    }

    /** The full-screen player's view over the whole window. */
    fun obtainFullscreenPlayer(): VideoPlayerView =
        fullscreenPlayer ?: VideoPlayerView(context, 0, "").also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            fullscreenPlayer = it
        }

    /** The full-screen player's view leaves the window; its player goes back to its page's view. */
    fun exitFullscreen(): VideoPlayerView {
        val player = obtainFullscreenPlayer()
        removeView(player)
        fullscreenPlayer = null
        return player
    }

    private fun addAt(view: View, rect: Rect) {
        addView(view, LayoutParams(rect.width(), rect.height()).apply {
            leftMargin = rect.left
            topMargin = rect.top
        })
    }

    private fun moveIn(view: View, rect: Rect): Pip {
        val parent = view.parent as? ViewGroup
        val pip = Pip(view, parent, parent?.indexOfChild(view) ?: -1, view.layoutParams)
        parent?.removeView(view)
        addAt(view, rect)
        return pip
    }

    private fun moveBack(pip: Pip) {
        removeView(pip.view)
        pip.parent?.addView(pip.view, pip.index.coerceAtMost(pip.parent.childCount), pip.params)
    }
}
