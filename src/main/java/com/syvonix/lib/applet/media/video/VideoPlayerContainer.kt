package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

/** A page's player views (PlayerWindowManager finds them by the page's id when fullscreen ends). */
@SuppressLint("ViewConstructor")
class VideoPlayerContainer(context: Context, val pageCoreId: Int) : FrameLayout(context) {

    /** The page's view of player [playerId], made when the page has none yet. */
    fun findPlayerView(playerId: String): VideoPlayerView =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<VideoPlayerView>().firstOrNull { it.playerId == playerId }
            ?: VideoPlayerView(context, pageCoreId, playerId).also { addView(it) }
}
