package com.syvonix.lib.applet.media.video.player

import android.view.Surface
import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerView

/**
 * A player of the player service as one page's player: which page and player id it serves, the view
 * it shows in (its page's, the picture-in-picture window's or the full-screen one), and whether it
 * was popped from its page (to the picture-in-picture window), where the page's next player of the
 * same id may take it again.
 */
class VideoPlayerContext(val host: Host, val videoPlayer: VideoPlayer) {

    private var pageId = 0
    private var playerId = videoPlayer.playerId
    private var reused = false
    private var popped = false
    private var inPipMode = false
    private var released = false
    private var fullscreen = false
    private var playerView: VideoPlayerView? = null

    fun getPageId() = pageId

    fun setPageId(pageId: Int) {
        this.pageId = pageId
        playerView?.pageId = pageId
    }

    fun getPlayerId() = playerId

    fun setPlayerId(playerId: String) {
        this.playerId = playerId
        playerView?.playerId = playerId
    }

    /** The id the page's views know the player by. */
    fun getViewId() = playerId

    fun getReuseTag() = playerId

    /** A popped player, not released, may serve the page's next player of its id. */
    fun isReusable() = popped && !released

    fun setReused(reused: Boolean) {
        this.reused = reused
    }

    fun resetState() {
        reused = false
        popped = false
        inPipMode = false
        fullscreen = false
    }

    fun setPopped(popped: Boolean) {
        this.popped = popped
    }

    /** The player leaves its page's view (it goes on in the picture-in-picture window). */
    fun popFromPage() {
        playerView?.takeIf { it.playerContext === this }?.playerContext = null
        (videoPlayer.parent as? ViewGroup)?.removeView(videoPlayer)
    }

    fun setInPipMode(inPipMode: Boolean) {
        this.inPipMode = inPipMode
    }

    fun isInPipMode() = inPipMode

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun isFullscreen() = fullscreen

    fun isReleased() = released

    fun getPlayerView() = playerView

    /** The player shows in [view] from now on (its page's, the window's or the full-screen one). */
    fun attachPlayerView(view: VideoPlayerView) {
        popFromPage()
        view.pageId = pageId
        view.playerId = playerId
        view.playerContext = this
        view.addView(videoPlayer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        playerView = view
    }

    fun setSurface(surface: Surface) = videoPlayer.setSurface(surface)

    /** STATE_PLAYING while the player plays. */
    fun getState() = when {
        released -> STATE_RELEASED
        videoPlayer.isPlaying -> STATE_PLAYING
        else -> STATE_IDLE
    }

    fun release() {
        if (released) return
        released = true
        popFromPage()
        videoPlayer.release()
    }

    companion object {
        const val STATE_RELEASED = -1
        const val STATE_IDLE = 0
        const val STATE_PLAYING = 3
    }
}
