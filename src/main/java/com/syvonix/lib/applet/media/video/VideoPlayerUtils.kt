package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.player.VideoPlayerContext

object VideoPlayerUtils {

    /** Whether the context's player is in [state] (VideoPlayerContext.STATE_*; 3 is playing). */
    fun isInState(playerContext: VideoPlayerContext, state: Int) = playerContext.getState() == state

    /** A video wider than high goes full screen in landscape, any other in portrait. */
    fun getFullscreenOrientation(playerContext: VideoPlayerContext): Int {
        val player = playerContext.videoPlayer
        return if (player.videoWidth >= player.videoHeight) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
