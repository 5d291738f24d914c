/*
 * The view holds a SurfaceView that the wrapped media player draws on while that surface exists.
 * setParams loads a source asynchronously, and onPrepared flips the prepared flag that play,
 * pause, seek and stop check. A play requested too early is remembered in playWhenPrepared and run
 * once preparation ends. While playing, a main-looper runnable reports the time every 250 ms; it
 * stops by itself on pause or release, and completion cancels it. Player callbacks come back
 * through the listener methods at the end.
 */
package com.syvonix.lib.applet.media.video.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer
import org.json.JSONObject

/**
 * A page's video component: its view over the page (a surface the media player draws on) and the
 * player, whose buffering, time and errors go to the listeners; other state changes go to
 * [stateListener] by their event names (onVideoPlay, onVideoPause, onVideoEnded, ...).
 */
@SuppressLint("ViewConstructor")
class VideoPlayer(context: Context, val playerId: String) : FrameLayout(context), AbsFinMediaPlayer.PlayerListener {

    /** Draws the player where a same-layer widget shows it, once that widget's surface is ready. */
    interface Callback {
        fun checkSurfaceReady()
    }

    /**
     * buffered is the percentage passed on from onBufferingUpdate.
     */
    interface BufferListener {
        fun onBufferUpdate(videoPlayer: VideoPlayer, buffered: Int)
    }

    interface ErrorListener {
        fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, errMsg: String)
    }

    /**
     * Times are the player's raw values, which onPrepared and onSeekComplete divide by 1000 to
     * report seconds.
     */
    interface TimeUpdateListener {
        fun onTimeUpdate(videoPlayer: VideoPlayer, currentTime: Int, duration: Int)
    }

    var bufferListener: BufferListener? = null
    var errorListener: ErrorListener? = null
    var timeUpdateListener: TimeUpdateListener? = null
    var stateListener: ((VideoPlayer, String, JSONObject) -> Unit)? = null

    /**
     * Registering this object as the listener routes every player callback into the overrides
     * below.
     */
    private val player: AbsFinMediaPlayer = FinAndroidMediaPlayer().also { it.playerListener = this }
    private val handler = Handler(Looper.getMainLooper())
    private var src: String? = null
    /**
     * prepared gates play, pause, seek and stop; it is false again whenever a new source loads.
     */
    private var prepared = false
    /**
     * Remembers a play asked for before preparation; autoplay in setParams overwrites it.
     */
    private var playWhenPrepared = false
    private var released = false
    /**
     * Set by onError, so a source that errors during setDataSource is never prepared.
     */
    private var failed = false

    val isPlaying get() = player.isPlaying
    val currentPosition get() = player.currentPosition
    val videoWidth get() = player.videoWidth
    val videoHeight get() = player.videoHeight

    /** The player service's set-up (PlayerServiceManager): an http source saved in its cache folder plays from there. */
    private var cacheDir: java.io.File? = null

    /**
     * Must come before setParams for the cache to be consulted; a source whose hashCode is 255 is
     * looked for as file "ff" in this folder.
     */
    fun setup(config: com.syvonix.lib.applet.media.video.PlayerConfig) {
        cacheDir = java.io.File(config.cacheDir)
    }

    /** The player draws on [surface] (a player view's) instead of its own view's. */
    fun setSurface(surface: android.view.Surface?) = player.setSurface(surface)

    /**
     * Reposts itself every 250 ms while playing, and stops as soon as the player is paused or
     * released.
     */
    private val timeUpdate = object : Runnable {
        override fun run() {
            if (released || !player.isPlaying) return
            timeUpdateListener?.onTimeUpdate(this@VideoPlayer, player.currentPosition, player.duration)
            handler.postDelayed(this, TIME_UPDATE_INTERVAL)
        }
    }

    init {
        addView(SurfaceView(context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                // The display follows the surface's life: attached when it is created, detached
                // when it is destroyed.
                override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                override fun surfaceDestroyed(holder: SurfaceHolder) = player.setDisplay(null)
            })
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Takes the component's attributes: a new src loads (and plays when autoplay), loop and muted apply at once. */
    fun setParams(params: JSONObject) {
        if (params.has("loop")) player.isLooping = params.optBoolean("loop")
        // Muted maps to volume 0 on both channels, and unmuted to 1.
        if (params.has("muted")) params.optBoolean("muted").let { player.setVolume(if (it) 0f else 1f, if (it) 0f else 1f) }
        // A missing src gives an empty string, which is ignored, so no reload happens.
        val newSrc = params.optString("src").takeIf { it.isNotEmpty() }
        // Resending the same src reloads nothing, so autoplay in that call has no effect.
        if (newSrc != null && newSrc != src) {
            src = newSrc
            prepared = false
            player.reset()
            // Loop is set again because reset returns the player to its idle state.
            if (params.has("loop")) player.isLooping = params.optBoolean("loop")
            // Cleared before setDataSource, so only an error raised by this source stops the
            // prepare.
            failed = false
            val cached = cacheDir?.let { java.io.File(it, Integer.toHexString(newSrc.hashCode())) }?.takeIf { it.isFile }
            player.setDataSource(context, cached?.toURI()?.toString() ?: newSrc, null)
            playWhenPrepared = params.optBoolean("autoplay")
            // A source the player refused (told as an error) is not prepared.
            if (!failed) player.prepareAsync()
        }
    }

    /**
     * Before preparation, play only records the request; onPrepared calls it again.
     */
    fun play() {
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        player.start()
        stateListener?.invoke(this, "onVideoPlay", JSONObject())
        // Removing first keeps a single time-update loop running even when play is called twice.
        handler.removeCallbacks(timeUpdate)
        handler.post(timeUpdate)
    }

    fun pause() {
        // Cancels any pending play, even before preparation.
        playWhenPrepared = false
        if (!prepared) return
        player.pause()
        handler.removeCallbacks(timeUpdate)
        stateListener?.invoke(this, "onVideoPause", JSONObject())
    }

    /** Seeks to [seconds] from the start. */
    fun seek(seconds: Double) {
        // Seconds become milliseconds, so 1.5 seeks to 1500; before preparation, the seek is
        // dropped.
        if (prepared) player.seekTo((seconds * 1000).toLong())
    }

    fun stop() {
        pause()
        // The seek to 0 later shows up as an onVideoSeekComplete at position 0.
        if (prepared) player.seekTo(0)
    }

    fun release() {
        // Repeat calls do nothing, so the player is released only once.
        if (released) return
        released = true
        handler.removeCallbacks(timeUpdate)
        player.release()
    }

    override fun onPrepared(player: AbsFinMediaPlayer) {
        prepared = true
        // Duration is reported in seconds, so a raw 90500 is sent as 90.5.
        stateListener?.invoke(this, "onVideoLoadedMetaData", JSONObject()
            .put("duration", player.duration / 1000F).put("width", player.videoWidth).put("height", player.videoHeight))
        if (playWhenPrepared) play()
    }

    /**
     * Marks the failure for setParams, and builds a message from the codes when the player gives
     * none.
     */
    override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, msg: String?) {
        failed = true
        errorListener?.onError(this, what, extra, msg ?: "MediaPlayer error ($what, $extra)")
    }

    override fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int) {
        bufferListener?.onBufferUpdate(this, percent)
    }

    override fun onCompletion(player: AbsFinMediaPlayer) {
        handler.removeCallbacks(timeUpdate)
        // Reports duration as both the current time and the total, so progress reads as full at
        // the end.
        timeUpdateListener?.onTimeUpdate(this, player.duration, player.duration)
        stateListener?.invoke(this, "onVideoEnded", JSONObject())
    }

    override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int) = Unit

    override fun onVideoSizeChanged(width: Int, height: Int) = Unit

    override fun onSeekComplete(player: AbsFinMediaPlayer) {
        // The position is sent in seconds, followed by a time update at the new spot.
        stateListener?.invoke(this, "onVideoSeekComplete", JSONObject().put("position", player.currentPosition / 1000F))
        timeUpdateListener?.onTimeUpdate(this, player.currentPosition, player.duration)
    }

    private companion object {
        const val TIME_UPDATE_INTERVAL = 250L
    }
}
