package com.syvonix.lib.applet.debugger.inspector.protocol.message

/** A DevTools protocol message: a command (with its id) or an event (no id). */
class CdpMessage(val id: Int?, val method: String, val params: Any?)
