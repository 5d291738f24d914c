package com.syvonix.lib.applet.externallib.wheel.sound

import android.content.Context
import android.media.SoundPool
import androidx.annotation.RawRes

/**
 * A simple sound player
 */
class SoundPlayer private constructor() {

    /**
     * Get sound volume
     */
    /**
     * Set sound volume
     */
    /**
     * The sound volume: 0.0f ~ 1.0f
     */
    var volume = 0f
        get() = field
        set(volume) {
            // Clamps into 0..1, so 1.5f becomes 1f and -0.2f becomes 0f.
            field = Math.min(1f, Math.max(volume, 0f))
        }

    private val pool: SoundPool
    private var soundId = 0
        private set

    init {
        pool = SoundPool.Builder().build()
    }

    /**
     * Play the loaded sound in the internal pool
     */
    fun play() {
        // Zero means nothing is loaded yet, so play does nothing until loadSound has stored an id.
        if (soundId != 0) {
            pool.play(soundId, volume, volume, 1, 0, 1f)
        }
    }

    /**
     * Load a sound in the internal pool
     *
     * @param context any context
     * @param resId   the sound raw res id
     */
    fun loadSound(context: Context?, @RawRes resId: Int) {
        // Each load replaces the stored id, so only the most recently loaded sound plays.
        soundId = pool.load(context, resId, 1)
    }

    /**
     * Release internal sound pool
     */
    fun release() {
        pool.release()
    }

    companion object {
        @JvmStatic
        fun create(): SoundPlayer {
            return SoundPlayer()
        }
    }
}
