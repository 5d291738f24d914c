package com.syvonix.lib.applet.db.entity

/** One analytics event waiting to be reported to an applet server. */
class ReportEvent(val id: String, val type: String?, val payload: String?, val timestamp: Long, val apiUrl: String = "")
