package com.syvonix.lib.applet.media.video

/** A service player's set-up: the folder its http sources are cached in. */
data class PlayerConfig(val cacheDir: String)
