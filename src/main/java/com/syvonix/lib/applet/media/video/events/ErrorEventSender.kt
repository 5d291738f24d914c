/*
 * Reports VideoPlayer errors to the page as an "onVideoError" JSON payload that carries the player
 * id and errMsg.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class ErrorEventSender(private val pageCore: PageCore) : VideoPlayer.ErrorListener {

    override fun onError(videoPlayer: VideoPlayer, what: Int, extra: Int, errMsg: String) {
        val param = JSONObject()
            .put("eventName", "onVideoError")
            .put("videoPlayerId", videoPlayer.playerId)
            .put("errMsg", errMsg).toString()
        // This uses the same event name as the buffer and time senders, so the page can tell them
        // apart only by the eventName field.
        pageCore.sendCustomEvent("custom_event_onVideoEvent", param)
    }

}
