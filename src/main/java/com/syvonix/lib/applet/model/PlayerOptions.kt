package com.syvonix.lib.applet.model

/** A same-layer video element's options (its "data"): the player's id, and whether the page's layer draws it. */
class PlayerOptions(
    var videoPlayerId: String = "",
    var sameLayer: Boolean = false
)
