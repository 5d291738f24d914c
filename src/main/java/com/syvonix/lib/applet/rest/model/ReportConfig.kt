package com.syvonix.lib.applet.rest.model

/** A store's report settings as its server sends them (interval in seconds, size in KB). */
class ReportConfig(
    val reportable: Boolean?,
    val reportInterval: Int?,
    val reportCountThreshold: Int?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: List<String?>?
)
