package com.syvonix.lib.applet.debugger.remote.model

/** A message between the device and the debug relay: type 0 carries a target's CDP message. */
class RemoteMessage(val data: RemoteMessageData, val type: Int = 0)

/** A CDP message ([data]: a JSON object or a CdpMessage) and the target it is for or from (network, runtime, dom). */
class RemoteMessageData(val target: String, val data: Any?)
