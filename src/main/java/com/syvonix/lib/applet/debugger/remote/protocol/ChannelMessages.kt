package com.syvonix.lib.applet.debugger.remote.protocol

import org.json.JSONObject

/**
 * The relay's channel messages (type 1 from the device; the relay's own events come as type 2):
 * the device joins the debug session's channel, whose peer (the debugger) then gets its messages.
 */
object ChannelMessages {

    const val TYPE_CHANNEL = 1

    @JvmStatic
    fun createJoinMessage(channelId: String): String = JSONObject()
        .put("type", TYPE_CHANNEL)
        .put("data", JSONObject().put("event", "join").put("data", JSONObject().put("channelId", channelId)))
        .toString()
}
