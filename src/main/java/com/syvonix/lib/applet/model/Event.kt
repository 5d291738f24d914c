package com.syvonix.lib.applet.model

/** A script's call through a bridge: the API or event's name, its parameters and the callback to answer. */
class Event @JvmOverloads constructor(
    val name: String?,
    val params: String?,
    val callbackId: String? = null
)
