/*
 * Tracks, for the whole process, which video, live-player and live-pusher component is in
 * picture-in-picture and which video player is fullscreen. The actual display goes through one
 * PlayerWindow overlay, which obtainPlayerWindow creates on demand inside the activity's content
 * FrameLayout. Each start*PipMode call measures the component's on-screen rect, tells the JS
 * service layer, asks the window to show the pip and then records the context in the matching
 * field; the stop and close calls undo this and clear that field. Fullscreen state lives in
 * pendingFullscreenInfo, so startFullscreenMode must run before stopFullscreenMode has any effect.
 * Registered VideoPlayerContainers give back the inline player view after fullscreen, and
 * registered callbacks hear each fullscreen change through dispatchOnMain.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayerUtils
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext
import com.syvonix.lib.applet.media.video.live.context.LivePlayerContext
import com.syvonix.lib.applet.media.video.live.context.LivePusherContext
import com.syvonix.lib.applet.modules.ext.ViewUtils
import com.syvonix.lib.applet.modules.ext.dispatchOnMain
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject
import java.util.LinkedList

internal object PlayerWindowManager {

    private const val TAG = "PlayerWindowManager"

    /**
     * Video context shown in pip, or null. Set only after the window has shown it; cleared by stop
     * and close. Volatile so other threads read the latest assignment.
     */
    @Volatile
    var videoPlayerInPipMode: VideoPlayerContext? = null

    @Volatile
    var livePlayerInPipMode: LivePlayerContext? = null

    @Volatile
    var livePusherInPipMode: LivePusherContext? = null

    /**
     * Non-null exactly while a fullscreen session exists, and that is all isInFullscreenMode(). It
     * is set before the player context is obtained.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null

    /**
     * Container per pageCoreId. stopFullscreenMode looks it up by the session's pageId to find the
     * inline view. Registering a second container with the same id replaces the first.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()

    /**
     * Orientation restored on leaving fullscreen; portrait until a value is saved.
     */
    private var notFullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    fun isInFullscreenMode(): Boolean =
        pendingFullscreenInfo != null

    /**
     * True only when a session exists and both ids match, so another player on the same page gets
     * false.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        return (isInFullscreenMode()
                && pendingFullscreenInfo?.pageId == pageId
                && pendingFullscreenInfo?.playerId == playerId)
    }

    fun isVideoInPipMode(host: Host) =
        obtainPlayerWindow(host).isVideoInPip()

    fun isLivePlayerInPipMode(host: Host) = obtainPlayerWindow(host).isLivePlayerInPip()
    fun isLivePusherInPipMode(host: Host) = obtainPlayerWindow(host).isLivePusherInPip()

    fun isInPipMode(host: Host): Boolean = isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)

    fun takeControl(host: Host) =
        obtainPlayerWindow(host)

    fun keepPipMode(type: String) {
        // 切换tab时，画中画不结束播放
        if (type == "switchTab") {
            // The video is also popped from its page, while live contexts are only flagged
            // stopped. Safe calls skip any kind not in pip.
            videoPlayerInPipMode?.setPopped(true)
            videoPlayerInPipMode?.popFromPage()
            livePlayerInPipMode?.setStopped(true)
            livePusherInPipMode?.setStopped(true)
        }
    }

    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, isPop: Boolean) {
        // Only one video pip at a time: a second request returns without switching players.
        if (isVideoInPipMode(host)) {
            return
        }

        val pw = obtainPlayerWindow(host)
        val playerContext = PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)
        // Only a context for which isInState(…, 3) holds enters pip. Otherwise, or when it has no
        // player view, nothing changes.
        if (playerContext != null && VideoPlayerUtils.isInState(playerContext, 3)) {
            playerContext.getPlayerView()?.also {
                // The start rect is the view's bounds relative to the content root. A 300x200 view
                // at (20,100) gives Rect(20,100,320,300).
                val pair = ViewUtils.getLocationIn(it, android.R.id.content)
                val rect = Rect(pair.x, pair.y, pair.x + it.width, pair.y + it.height)
                if (isPop) {
                    playerContext.setPopped(true)
                    playerContext.popFromPage()
                }
                // JS hears "enter" before the window shows the pip. The field is assigned last.
                videoNotifyEnterOrLeave(host, playerContext, true)
                pw.showVideoPip(playerContext, rect)
                playerContext.setInPipMode(true)
                videoPlayerInPipMode = playerContext
            }
        }
    }

    /**
     * The parameter shadows the field of the same name, so the field is written through this.
     */
    fun startLivePlayerPipMode(livePlayerInPipMode: LivePlayerContext, stopPlayer: Boolean) {
        val host = livePlayerInPipMode.host
        if (isLivePlayerInPipMode(host)) {
            return
        }

        val pw = obtainPlayerWindow(host)
        // With no innerPlayer the call does nothing: no notification, and the field is not set.
        livePlayerInPipMode.innerPlayer?.also {
            val pair = ViewUtils.getLocationIn(it, android.R.id.content)
            val rect = Rect(pair.x, pair.y, pair.x + it.width, pair.y + it.height)
            if (stopPlayer) {
                livePlayerInPipMode.setStopped(true)
            }
            liveComponentNotifyEnterOrLeave(livePlayerInPipMode.host, livePlayerInPipMode.getNativeViewId(), true)
            pw.showLivePlayerPip(livePlayerInPipMode, rect)
            this.livePlayerInPipMode = livePlayerInPipMode
        }
    }

    fun startLivePusherPipMode(livePusherInPipMode: LivePusherContext, stopPusher: Boolean) {
        val host = livePusherInPipMode.host
        if (isLivePusherInPipMode(host)) {
            return
        }

        val pw = obtainPlayerWindow(host)
        // Same flow as the live player, keyed on innerPusher; a null pusher view leaves everything
        // unchanged.
        livePusherInPipMode.innerPusher?.also {
            val pair = ViewUtils.getLocationIn(it, android.R.id.content)
            val rect = Rect(pair.x, pair.y, pair.x + it.width, pair.y + it.height)
            if (stopPusher) {
                livePusherInPipMode.setStopped(true)
            }
            liveComponentNotifyEnterOrLeave(host, livePusherInPipMode.getNativeViewId(), true)
            pw.showLivePusherPip(livePusherInPipMode, rect)
            this.livePusherInPipMode = livePusherInPipMode
        }
    }

    fun stopVideoPipMode(host: Host) {
        videoPlayerInPipMode?.also { playerContext ->
            if (!playerContext.isInPipMode()) {
                return
            }

            obtainPlayerWindow(host).stopVideoPip()
            videoNotifyEnterOrLeave(host, playerContext, false)
            // Requests a fresh surface for the inline view so frames render there again. A
            // released context is skipped.
            if (!playerContext.isReleased()) {
                playerContext.getPlayerView()?.requestSurface {
                    playerContext.setSurface(it)
                }
            }
            playerContext.setPopped(false)
        }

        // Cleared even when no context was recorded.
        videoPlayerInPipMode = null
    }

    fun stopLivePlayerPipMode(host: Host, context: LivePlayerContext? = null) {
        livePlayerInPipMode?.also {
            if (!it.isInPipMode()) return
            obtainPlayerWindow(host).stopLivePlayerPip()
            liveComponentNotifyEnterOrLeave(host, it.getNativeViewId(), false)
            // Only the passed context gets stopPipMode, not the recorded one. With no context the
            // pip ends without that call.
            context?.let { it1 ->
                it1.stopPipMode()
            }
        }
        livePlayerInPipMode = null
    }

    fun stopLivePusherPipMode(host: Host, pusherContext: LivePusherContext?, stopPusher: Boolean) {
        // When stopPusher is false, the window, field and JS are untouched. Only stopPipMode is
        // scheduled after 500 ms, and nothing runs for a null context.
        if (!stopPusher) {
            // 不停止推流时，延迟结束推流组件的画中画
            MainHandler.handler.postDelayed({
                pusherContext?.stopPipMode()
            }, 500L)
            return
        }
        livePusherInPipMode?.also {
            if (!it.isInPipMode()) return
            obtainPlayerWindow(host).stopLivePusherPip()
            liveComponentNotifyEnterOrLeave(it.host, it.getNativeViewId(), false)
            // The pusher stops at once, but stopPipMode is delayed by 800 ms.
            pusherContext?.stop()
            MainHandler.handler.postDelayed({
                pusherContext?.stopPipMode()
            }, 800L)
        }
        livePusherInPipMode = null
    }

    /**
     * Unlike stop, close sends no JS notification and restores no surface. It only tells the
     * window to close and clears the field.
     */
    fun closeVideoPipMode(host: Host) {
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).closeVideoPlayer()
        }
        videoPlayerInPipMode = null
    }

    fun closeLivePlayerPipMode(host: Host) {
        if (livePlayerInPipMode != null) {
            obtainPlayerWindow(host).closeLivePlayer()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        if (livePusherInPipMode != null) {
            obtainPlayerWindow(host).closeLivePusher()
        }
        livePusherInPipMode = null
    }

    fun closeAllPipMode(host: Host) {
        // Runs in a fixed order: video, then live player, then pusher. Each one clears its field
        // whether or not it was set.
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    fun registerVideoPlayerContainer(videoPlayerContainer: VideoPlayerContainer) {
        vpcMap.put(videoPlayerContainer.pageCoreId, videoPlayerContainer)
    }

    fun unregisterVideoPlayerContainer(videoPlayerContainer: VideoPlayerContainer) {
        vpcMap.remove(videoPlayerContainer.pageCoreId)
    }

    fun pipViewScreenChange(host: Host) {
        // Only a video pip is re-laid out here; live pips are not.
        if (videoPlayerInPipMode != null) {
            obtainPlayerWindow(host).onScreenChanged()
        }
    }

    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int = -1) {
        val activity = host.activity
        // The orientation is saved only on the first entry for this player. Calling again for the
        // same player, for example with a new direction, keeps the pre-fullscreen orientation
        // instead of a landscape one.
        if (!isInFullscreenMode(pageId, playerId)) {
            notFullscreenOrientation = activity.requestedOrientation
        }

        // Snapshot of orientation, system UI flags and cutout mode (0 below API 28).
        // pendingFullscreen starts true.
        pendingFullscreenInfo = PendingFullscreenInfo(
                pageId,
                playerId,
                true,
                activity.requestedOrientation,
                activity.window.decorView.systemUiVisibility,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activity.window.attributes.layoutInDisplayCutoutMode else 0
        )

        PlayerServiceManager.obtainPlayerContext(host.appId, pageId, playerId) {
            val pw = obtainPlayerWindow(host)
            // -1 按播放器决定方向，-90 反向横屏，90 横屏，其余竖屏
            val requestedOrientation = when (direction) {
                -1 -> VideoPlayerUtils.getFullscreenOrientation(it)
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity.requestedOrientation = requestedOrientation
            val player = pw.obtainFullscreenPlayer()
            // The fullscreen player copies the inline view's same-layer flag, or false with no
            // view. It is reapplied only when the flags differ.
            val isFullscreen = it.getPlayerView()?.isSameLayer() ?: false
            if (player.isSameLayer() != isFullscreen) {
                player.setSameLayer(isFullscreen)
                player.applySameLayer(isFullscreen)
            }
            // Moves playback onto the shared fullscreen player view.
            it.attachPlayerView(player)

            val pageView = host.getCurrentPageView()
            if (pageView != null && pageView is FullscreenPageView) {
                // Posted to the page view's queue rather than called inline.
                pageView.post {
                    pageView.onFullscreenChanged(true, true)
                }
            }

            fullscreenStateCallbacks.dispatchOnMain {
                onFullscreenStateChanged(
                        pageId, player, playerId, true, activity.requestedOrientation
                )
            }
            // Repositions any video pip for the new screen shape.
            pipViewScreenChange(host)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        pendingFullscreenInfo?.also {
            // Cleared first so isInFullscreenMode() is false for the rest of exit.
            pendingFullscreenInfo = null
            it.pendingFullscreen = false

            val pw = obtainPlayerWindow(host)
            // The returned fullscreen player's pageId and playerId pick the context that gets the
            // inline view back.
            val player = pw.exitFullscreen()

            activity.requestedOrientation = notFullscreenOrientation

            val requestPlayerContext = PlayerServiceManager.getPlayerContext(host.appId, player.pageId, player.playerId)
            // The inline view comes from the container registered for the session's page.
            val resultPlayer = vpcMap[it.pageId].findPlayerView(it.playerId)
            if (requestPlayerContext != null) {
                requestPlayerContext.attachPlayerView(resultPlayer)
                // Attachment and the fullscreen flag change only when the context still exists.
                // Callbacks still fire either way.
                requestPlayerContext.setFullscreen(false)
            }

            val pageView = host.getCurrentPageView()
            if (pageView != null && pageView is FullscreenPageView) {
                pageView.post {
                    pageView.onFullscreenChanged(false, false)
                }
            }

            fullscreenStateCallbacks.dispatchOnMain {
                onFullscreenStateChanged(
                        it.pageId, resultPlayer, it.playerId, false, 0
                )
            }
            // Repositions a video pip after rotating back.
            pipViewScreenChange(host)
        }
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        // Duplicates are ignored, so each callback hears a change once.
        if (fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.add(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        // Removing an unknown callback is a no-op.
        if (!fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.remove(callback)
    }

    /**
     * Finds the window by a fixed id in the content root. It creates and adds a full-size one only
     * when none exists, so calls for one activity share a window. The activity's content view must
     * already exist.
     */
    fun obtainPlayerWindow(host: Host): PlayerWindow {
        val root = host.activity.findViewById<FrameLayout>(android.R.id.content)
        val pw = root.findViewById<PlayerWindow>(R.id.fin_applet_player_window)
        if (pw == null) {
            val playerWindow = PlayerWindow(host)
            playerWindow.id = R.id.fin_applet_player_window
            root.addView(playerWindow, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ))
            return playerWindow
        } else {
            return pw
        }
    }

    fun videoNotifyEnterOrLeave(host: Host, playerContext: VideoPlayerContext, isEnter: Boolean) {
        val data = JSONObject()
        val type = if (isEnter) {
            "enter"
        } else {
            "leave"
        }
        data.put("type", type)
        // The event name carries view id and type. View id 7 entering gives
        // "pictureInPictureStatus_7_enter" with {"type":"enter"}.
        host.sendToServiceJSBridge(
                "pictureInPictureStatus_${playerContext.getViewId()}_$type",
                data.toString(), 0, null)
    }

    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, isEnter: Boolean) {
        val data = JSONObject()
        val type = if (isEnter) {
            "enter"
        } else {
            "leave"
        }
        data.put("type", type)
        // Unlike the video event, the name is fixed and the component is identified in the
        // payload. Under org.json, a null id drops the key.
        data.put("nativeViewId", nativeViewId)
        host.sendToServiceJSBridge(
            "liveComponentPictureInPictureStatus",
            data.toString(), 0, null)
    }

    /**
     * Kept in insertion order, which is the order callbacks are dispatched.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    /**
     * Snapshot taken at fullscreen entry; only pageId and playerId are read on exit.
     */
    private data class PendingFullscreenInfo(
            val pageId: Int,
            val playerId: String,
            var pendingFullscreen: Boolean,
            var oldOrientationIfNeedRotate: Int,
            val oldSystemUiVisibility: Int,
            val cutoutMode: Int
    )

    interface OnFullscreenStateCallback {

        // orientation is the requested orientation on entry and 0 on exit.
        fun onFullscreenStateChanged(pageId: Int, player: VideoPlayerView, playerId: String, isFullscreen: Boolean, orientation: Int)

    }

}
