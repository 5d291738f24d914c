/*
 * Binds a page's same-layer video widget surface to a VideoPlayerView supplied by the player
 * service. On construction it parses the JSON in the data param into PlayerOptions, asks the
 * page's JS to insert the player, registers for fullscreen changes and polls every 20 ms until
 * PlayerServiceManager returns the player view. Once the player exists, the controller client in
 * the shared group becomes its callback and the surface is bound. Binding also runs 1000 ms after
 * a surface appears and after each matching fullscreen change, and it takes effect only when both
 * a player and a surface exist.
 */
package com.syvonix.lib.applet.video.embedded

import android.view.Surface
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.widget.AbsEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoPlayerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val clientGroup: EmbeddedClientGroup
) : AbsEmbeddedWidgetClient(pageCore, params, widget) {

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }

    /**
     * Set by the polling lookup and replaced by the player passed with a matching fullscreen
     * change; videoPlayerOrNull reads it without throwing before either has happened.
     */
    private lateinit var videoPlayer: VideoPlayerView

    private var surface: Surface? = null

    /**
     * Stops the polling lookup after onDestroy. This field and surface are declared before the
     * init block, so their initializers run before parsePlayerOptions starts.
     */
    private var destroyed = false

    val videoPlayerOrNull : VideoPlayerView?
        get() {
            return if (::videoPlayer.isInitialized) videoPlayer else null
        }

    override fun getViewId(): String? = if (::videoPlayer.isInitialized) videoPlayer.playerId else null

    init {
        parsePlayerOptions()
    }

    private lateinit var onFullscreenStateCallback: PlayerWindowManager.OnFullscreenStateCallback

    /**
     * Releases the player context and drops this id's group from the manager, falling back to the
     * param id when no player was found. It then unregisters the fullscreen callback if one was
     * registered and detaches the controller callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        videoPlayerOrNull?.playerContext?.release()
        val videoEmbeddedClientsManager =
            pageCore.embeddedManager.videoEmbeddedClientsManager
        videoEmbeddedClientsManager.removeClient(videoPlayerOrNull?.playerId ?: params[VideoEmbeddedClientsManager.VIDEO_PLAYER_ID])
        if (::onFullscreenStateCallback.isInitialized) PlayerWindowManager.unregisterOnFullscreenStateCallback(onFullscreenStateCallback)
        setPlayerCallback(null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface == null) return
        this.surface = surface

        // Binding is delayed by 1000 ms; if the player is still missing then, the later lookup or
        // fullscreen change binds the stored surface.
        pageCore.postDelayed({
            bindSurface()
        }, 1000)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        videoPlayerOrNull?.playerContext?.release()
    }

    private fun bindSurface() {
        if (::videoPlayer.isInitialized && surface != null) {
            videoPlayer.playerContext?.setSurface(surface!!)
        }
    }

    private fun parsePlayerOptions() {
        val data = params["data"]
        // Missing or unparsable data leaves the client without a player: there is no JS insert, no
        // fullscreen callback and no polling.
        if (data.isNullOrBlank()) return
        var oPlayerOptions = try {
            gSon.fromJson(data, PlayerOptions::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        if (oPlayerOptions == null) return
        val playerOptions = oPlayerOptions
        val playerId = playerOptions.videoPlayerId
        val appId = pageCore.host.appId
        pageCore.activity.runOnUiThread {
            // Marks the options as same-layer before they are serialized again for the
            // insertVideoPlayer JS call.
            playerOptions.sameLayer = true
            pageCore.invokeJs(
                pageCore.pageWebView,
                "insertVideoPlayer",
                gSon.toJson(playerOptions),
                null
            )
        }
        onFullscreenStateCallback = object : PlayerWindowManager.OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(pageId: Int, player: VideoPlayerView, videoPlayerId: String, isFullscreen: Boolean, orientation: Int) {
                FLog.d(
                    TAG,
                    "onFullscreenStateChanged $pageId, $videoPlayerId, $isFullscreen, $orientation"
                )
                // Changes reported for any other player id are ignored.
                if (videoPlayerId != playerId) {
                    FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                    return
                }
                videoPlayer = player
                FLog.d(
                    TAG,
                    "onFullscreenStateChanged ${player == PlayerWindowManager.obtainPlayerWindow(pageCore.host).fullscreenPlayer}"
                )
                pageCore.videoEmbeddedFullScreen = isFullscreen
                // The page returned by stopPullDownRefresh is laid out again only when it is a
                // FullscreenPageView, after its cover layout is hidden.
                val applet = pageCore.host.stopPullDownRefresh()
                if (applet != null) {
                    if (applet is FullscreenPageView) {
                        applet.hideCoverLayout()
                        applet.layoutWebView()
                    }
                }
                // Rebinds the surface to the player just received, which may differ from the one
                // the lookup found.
                bindSurface()
            }
        }
        PlayerWindowManager.registerOnFullscreenStateCallback(onFullscreenStateCallback)

        // Polls until the player context of this page provides its video player.
        fun getVideoPlayer() {
            if (destroyed) return
            val playerContext = PlayerServiceManager.getPlayerContext(appId, pageCore.pageCoreId, playerId)
            val videoPlayer = playerContext?.getPlayerView()
            FLog.d(
                TAG,
                "getVideoPlayer videoPlayer: $videoPlayer"
            )
            if (videoPlayer == null) {
                // Retries every 20 ms until the player context yields a player or the widget is
                // destroyed.
                pageCore.postDelayed({
                    getVideoPlayer()
                }, 20)
                return
            }
            videoPlayer.let {
                this.videoPlayer = it
                setupControllerCallback()
                bindSurface()
            }
        }
        getVideoPlayer()
    }

    private fun setupControllerCallback() {
        // The controller client may be created after the player is found. In that case a one-shot
        // listener on the group sets it as the callback when it becomes available, then clears
        // itself.
        val videoControllerEmbeddedClient = clientGroup.videoControllerClient
        FLog.d(
            TAG,
            "setVideoPlayerCallback videoControllerEmbeddedClient: $videoControllerEmbeddedClient"
        )
        if (videoControllerEmbeddedClient == null) {
            clientGroup.listener = object : EmbeddedClientGroup.Listener {
                override fun onVideoControllerEmbeddedClientAvailable(client: VideoControllerEmbeddedClient) {
                    FLog.d(
                        TAG,
                        "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $client"
                    )
                    clientGroup.listener = null
                    setPlayerCallback(client)
                }
            }
        } else {
            setPlayerCallback(videoControllerEmbeddedClient)
        }
    }

    private fun setPlayerCallback(callback: VideoPlayer.Callback?) {
        val videoPlayer = videoPlayerOrNull
        FLog.d(
            TAG,
            "setVideoPlayerCallback videoPlayer: $videoPlayer, $callback"
        )
        // Does nothing while no player has been found, so the null callback set in onDestroy then
        // has no effect.
        videoPlayer?.callback = callback
    }
}
