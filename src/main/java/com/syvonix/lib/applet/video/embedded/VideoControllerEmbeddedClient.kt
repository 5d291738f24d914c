/*
 * Draws the controller layer of a same-layer video widget and passes touches to it, taking the
 * player from the shared EmbeddedClientGroup instead of owning one. The player is looked up on
 * every access through the group's player client, so it stays null until that client has found its
 * VideoPlayerView. The first draw waits until more than 500 ms have passed since the surface was
 * created, polling on the main thread every 16 ms.
 */
package com.syvonix.lib.applet.video.embedded

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.widget.SurfaceWidgetClient
import com.syvonix.lib.applet.utils.MainHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val clientGroup: EmbeddedClientGroup
) : SurfaceWidgetClient(pageCore, params, widget), VideoPlayer.Callback {

    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }

    private var surfaceCreatedTime = 0L
    private var initialized = false

    val videoPlayer: VideoPlayerView?
        get() {
            return clientGroup.videoPlayerClient?.videoPlayerOrNull
        }

    override fun getViewId(): String? = videoPlayer?.playerId

    /**
     * Returns true only while the player is fullscreen, so touches count as consumed only then; a
     * null event is rejected before the superclass sees it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        super.onTouchEvent(event)
        return videoPlayer?.isFullscreen == true
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val video = videoPlayer
        FLog.d(TAG, "onTouchEvent videoPlayer: $video")
        if (video != null) {
            return video.controller.dispatchTouchEvent(event)
        }
        return false
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
    }

    override fun drawOnCanvas(canvas: Canvas, surface: Surface) {
        var video = videoPlayer
        if (video == null) {
            video = clientGroup.videoPlayerClient?.videoPlayerOrNull
        }
        // With no player yet there is nothing to draw.
        if (video == null) return
        // Clears the canvas to transparent first, so the player's frame is drawn onto an empty
        // canvas rather than over an earlier draw.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            video.drawOnCanvas(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun checkSurfaceReady() {
        // Example: a check 300 ms after creation fails, initialized stays false and another check
        // is posted 16 ms later; once more than 500 ms have passed it draws and stops posting.
        if (System.currentTimeMillis() - surfaceCreatedTime > 500) {
            drawClient()
            initialized = true
        }
        if (!initialized) {
            MainHandler.get().postDelayed({
                checkSurfaceReady()
            }, 16)
        }
    }
}
