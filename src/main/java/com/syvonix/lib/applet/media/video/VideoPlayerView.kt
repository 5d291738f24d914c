package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext

/**
 * Where a player of the player service shows: on its page, in the picture-in-picture window or full
 * screen. Its surface is handed to the player that draws on it ([requestSurface]).
 */
@SuppressLint("ViewConstructor")
class VideoPlayerView(context: Context, var pageId: Int, var playerId: String) : FrameLayout(context) {

    var playerContext: VideoPlayerContext? = null

    /** The same-layer widget that draws this view (its controller's); it draws as soon as it is set. */
    var callback: com.syvonix.lib.applet.media.video.player.VideoPlayer.Callback? = null
        set(value) {
            field = value
            value?.checkSurfaceReady()
        }

    /** The view the player's controls take their touches on. */
    val controller: android.view.View get() = this

    val isFullscreen get() = playerContext?.isFullscreen() == true

    /** Draws the view on a same-layer widget's [canvas] (of its [surface]). */
    fun drawOnCanvas(canvas: android.graphics.Canvas?, surface: Surface?) {
        canvas?.let { draw(it) }
    }

    private var sameLayer = false
    private var surface: Surface? = null
    private val surfaceRequests = ArrayList<(Surface) -> Unit>()

    private val surfaceView = SurfaceView(context).also {
        it.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surface = holder.surface
                surfaceRequests.toList().forEach { request -> request(holder.surface) }
                surfaceRequests.clear()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surface = null
            }
        })
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** [onSurface] gets the view's surface now when it has one, else once it is made. */
    fun requestSurface(onSurface: (Surface) -> Unit) {
        surface?.takeIf { it.isValid }?.let(onSurface) ?: surfaceRequests.add(onSurface)
    }

    fun isSameLayer() = sameLayer

    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    /** A same-layer player draws in the page's layer; any other over the window (as a media overlay). */
    fun applySameLayer(sameLayer: Boolean) {
        surfaceView.setZOrderMediaOverlay(!sameLayer)
    }
}
