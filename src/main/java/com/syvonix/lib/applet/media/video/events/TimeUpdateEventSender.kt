/*
 * Turns each VideoPlayer time update into an "onVideoTimeUpdate" custom event for the page, with
 * duration and current time rescaled before the payload is serialised.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class TimeUpdateEventSender(private val pageCore: PageCore) : VideoPlayer.TimeUpdateListener {

    override fun onTimeUpdate(videoPlayer: VideoPlayer, currentTime: Int, duration: Int) {

        val param = JSONObject()
            .put("eventName", "onVideoTimeUpdate")
            .put("duration", duration / 1000F)
            .put("currentTime", currentTime / 1000F)
            .put("videoPlayerId", videoPlayer.playerId)
            .toString()

        pageCore.sendCustomEvent("custom_event_onVideoEvent", param)
    }

}
