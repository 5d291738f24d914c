package com.syvonix.lib.applet.api.websocket

/**
 * Code and reason reported in onSocketClose in place of the ones the socket closed with.
 */
data class ClosedBean(val code: Int, val reason: String?)
