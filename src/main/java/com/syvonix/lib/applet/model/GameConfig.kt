package com.syvonix.lib.applet.model

/** A web game's game.json: the orientation it plays in ("portrait", "landscape"). */
class GameConfig(val deviceOrientation: String? = null)
