/*
 * Adapts the platform MediaPlayer to the AbsFinMediaPlayer contract by forwarding control calls to
 * one MediaPlayer created with the object. Most of these calls catch failures and report them
 * through playerListener instead of throwing. The same object registers itself in init as all
 * seven MediaPlayer callbacks and relays each event to playerListener. Its own state is the latest
 * buffering percent and a preparing flag. A caller sets a data source, prepares synchronously or
 * asynchronously, then starts. release detaches the callbacks before freeing the player, and
 * nothing recreates it afterwards.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.media.cache.proxy.MediaProxyManager
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.modules.ext.StringUtils

class FinAndroidMediaPlayer : AbsFinMediaPlayer(),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnSeekCompleteListener {

    companion object {
        private const val TAG = "FinAndroidMediaPlayer"
    }

    /**
     * Created at construction so that init can bind the listeners to it; every getter and control
     * call goes to this one instance.
     */
    private val mediaPlayer = MediaPlayer()

    /**
     * Holds the last percent from onBufferingUpdate and stays 0 until the first update arrives.
     */
    private var bufferedPercent: Int = 0
    /**
     * Set true when a prepare begins; cleared by onPrepared, or right after a synchronous prepare
     * that returns normally.
     */
    private var isPreparing: Boolean = false

    override val bufferedPercentage: Int
        get() = bufferedPercent
    override val currentPosition: Int
        get() = mediaPlayer.currentPosition
    override val duration: Int
        get() = mediaPlayer.duration
    override val tag: String
        get() = "MediaPlayer"
    override val tcpSpeed: Long
        get() = 0
    override val videoHeight: Int
        get() = mediaPlayer.videoHeight
    override val videoWidth: Int
        get() = mediaPlayer.videoWidth

    override var isLooping: Boolean
        get() = mediaPlayer.isLooping
        set(value) {
            mediaPlayer.isLooping = value
        }
    override val isPlaying: Boolean
        get() = mediaPlayer.isPlaying
    override var speed: Float
        get() {
            // Falls back to 1f when the read fails or reports 0f, so a player whose params report
            // speed 0f reads as normal speed 1f.
            var speed = 1f
            try {
                val params = mediaPlayer.playbackParams
                speed = params.speed
                if (speed == 0f) {
                    speed = 1f
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return speed
        }
        set(value) {
            try {
                // Copies the current params with only the speed changed and writes them back; a
                // failure is reported with what and extra both -1.
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(value)
            } catch (e: Exception) {
                e.printStackTrace()
                playerListener?.onError(this, -1, -1, e.localizedMessage)
            }
        }

    /**
     * Listener registration runs after setOptions, so every platform event from then on reaches
     * this object.
     */
    init {
        setOptions()
        setListeners(this)
    }

    /**
     * Any track of video type makes this true; when trackInfo throws, the source is treated as
     * having no video.
     */
    private fun isVideo(): Boolean {
        return try {
            mediaPlayer.trackInfo.any { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Passing null unregisters all seven callbacks at once.
     */
    private fun setListeners(listener: FinAndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(listener)
        mediaPlayer.setOnCompletionListener(listener)
        mediaPlayer.setOnErrorListener(listener)
        mediaPlayer.setOnInfoListener(listener)
        mediaPlayer.setOnPreparedListener(listener)
        mediaPlayer.setOnSeekCompleteListener(listener)
        mediaPlayer.setOnVideoSizeChangedListener(listener)
    }

    override fun setOptions() {

    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        bufferedPercent = percent
        playerListener?.onBufferingUpdate(this, percent)
    }

    override fun onCompletion(mp: MediaPlayer) {
        playerListener?.onCompletion(this)
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so it does not go on to call
     * onCompletion.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.e(TAG, "onError(what=$what, extra=$extra)")
        playerListener?.onError(this, what, extra)
        return true
    }

    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        return true
    }

    override fun onPrepared(mp: MediaPlayer) {
        isPreparing = false
        playerListener?.onPrepared(this)
        // Without a video track, report rendering start right after preparing
        if (!isVideo()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    /**
     * The callback arguments are ignored and the size is reread from the player; a report with
     * either side 0, such as 1280×0, is dropped.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        if (videoWidth != 0 && videoHeight != 0) {
            playerListener?.onVideoSizeChanged(videoWidth, videoHeight)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer) {
        playerListener?.onSeekComplete(this)
    }

    override fun pause() {
        try {
            mediaPlayer.pause()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun prepare() {
        try {
            isPreparing = true
            // isPreparing is cleared only when this call returns normally; after an
            // IllegalStateException it stays true.
            mediaPlayer.prepare()
            isPreparing = false
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun prepareAsync() {
        try {
            isPreparing = true
            // The flag stays true until onPrepared arrives or an error interrupts preparation.
            mediaPlayer.prepareAsync()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    /**
     * Listeners are removed before release, so no event from the freed player reaches
     * playerListener.
     */
    override fun release() {
        setListeners(null)
        mediaPlayer.release()
    }

    override fun reset() {
        mediaPlayer.reset()
    }

    override fun seekTo(msec: Long) {
        try {
            // From API 26, SEEK_CLOSEST seeks to the frame nearest msec; older levels accept only
            // an Int position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer.seekTo(msec.toInt())
            }
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun setAudioAttributes(attributes: AudioAttributes) {
        mediaPlayer.setAudioAttributes(attributes)
    }

    override fun setAudioStreamType(streamType: Int) {
        mediaPlayer.setAudioStreamType(streamType)
    }

    override fun setDataSource(context: Context, path: String?, headers: Map<String, String>?) {
        // A null path is ignored without reporting an error.
        if (path != null) {
            try {
                // HLS and DASH sources are not routed through the proxy
                if (StringUtils.isValidUrl(path) && !path.contains(".m3u8") && !path.contains(".mpd")) {
                    val mediaProxyService = MediaProxyManager.getInstance(context)
                    val proxyUrl = mediaProxyService.getProxyUrl(path)
                    mediaPlayer.setDataSource(context, Uri.parse(proxyUrl), headers)
                } else {
                    // Paths that are not valid URLs, such as local files, also go straight to the
                    // player.
                    mediaPlayer.setDataSource(context, Uri.parse(path), headers)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                playerListener?.onError(this, msg = e.localizedMessage)
            }
        }
    }

    override fun setDataSource(fd: AssetFileDescriptor?) {
        // A missing descriptor is reported to the listener rather than thrown.
        if (fd == null) {
            playerListener?.onError(this, msg = "AssetFileDescriptor object is null")
            return
        }
        try {
            // Passing the offset and length restricts playback to this asset's slice of the
            // underlying file.
            mediaPlayer.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(holder)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun setSurface(surface: Surface?) {
        // A non-null but invalid surface is only logged and skipped, with no listener error; null
        // still passes through to detach output.
        if (surface != null && !surface.isValid) {
            Log.e(TAG, "setSurface - The surface is not valid")
            return
        }
        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer.setVolume(leftVolume, rightVolume)
    }

    override fun start() {
        try {
            // Calling start in the wrong player state throws IllegalStateException, which is
            // turned into a listener error here.
            mediaPlayer.start()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }

    override fun stop() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, msg = e.localizedMessage)
        }
    }
}
