/*
 * Declares what a concrete media player must provide: playback control, a data source, a surface
 * or holder to draw on, audio settings and readable state. Its only behaviour is holding one
 * listener. Callers drive a subclass through these abstract members. The subclass reports back
 * through playerListener and passes itself as the player, so one listener can serve several
 * players.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.view.Surface
import android.view.SurfaceHolder

/** A media player the applet's video players play through; its events go to [playerListener]. */
abstract class AbsFinMediaPlayer {

    /** Hears a player's state: preparation, buffering, seeking, the end and errors. */
    interface PlayerListener {
        /**
         * The defaults of -1 and null let an implementation report an error with no codes or
         * message, but a listener then can't tell an omitted code from a real -1.
         */
        fun onError(player: AbsFinMediaPlayer, what: Int = -1, extra: Int = -1, msg: String? = null)
        fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int)
        fun onCompletion(player: AbsFinMediaPlayer)
        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int)
        fun onPrepared(player: AbsFinMediaPlayer)
        /**
         * Unlike the other callbacks, this one carries no player, so a listener shared by several
         * players can't tell which one changed size.
         */
        fun onVideoSizeChanged(width: Int, height: Int)
        fun onSeekComplete(player: AbsFinMediaPlayer)
    }

    /**
     * A single listener; assigning a new one replaces the earlier one.
     */
    var playerListener: PlayerListener? = null

    abstract val bufferedPercentage: Int
    abstract val currentPosition: Int
    abstract val duration: Int
    abstract val tag: String
    abstract val tcpSpeed: Long
    abstract val videoHeight: Int
    abstract val videoWidth: Int
    abstract var isLooping: Boolean
    abstract val isPlaying: Boolean
    abstract var speed: Float

    abstract fun setOptions()
    abstract fun pause()
    abstract fun prepare()
    abstract fun prepareAsync()
    abstract fun release()
    abstract fun reset()
    /**
     * The seek position is milliseconds as a Long, while currentPosition and duration are Int.
     */
    abstract fun seekTo(msec: Long)
    abstract fun setAudioAttributes(attributes: AudioAttributes)
    abstract fun setAudioStreamType(streamType: Int)
    abstract fun setDataSource(context: Context, path: String?, headers: Map<String, String>?)
    abstract fun setDataSource(fd: AssetFileDescriptor?)
    abstract fun setDisplay(holder: SurfaceHolder?)
    abstract fun setSurface(surface: Surface?)
    abstract fun setVolume(leftVolume: Float, rightVolume: Float)
    abstract fun start()
    abstract fun stop()
}
