/*
 * Forwards each buffering update from a VideoPlayer to its page as the custom event
 * "custom_event_onVideoEvent", named "onVideoProgress" and carrying the player id and the buffered
 * value as a JSON string.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class BufferEventSender(private val pageCore: PageCore) : VideoPlayer.BufferListener {

    override fun onBufferUpdate(videoPlayer: VideoPlayer, buffered: Int) {
        val param = JSONObject()
            .put("eventName", "onVideoProgress")
            .put("videoPlayerId", videoPlayer.playerId)
            .put("buffered", buffered).toString()
        pageCore.sendCustomEvent("custom_event_onVideoEvent", param)
    }
}
