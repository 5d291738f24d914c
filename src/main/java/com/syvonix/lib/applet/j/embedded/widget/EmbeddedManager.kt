package com.syvonix.lib.applet.j.embedded.widget

/** A page's same-layer widgets (drawn into the X5 engine's page); only what the player service asks is here. */
class EmbeddedManager(private val embedded: Boolean) {

    /** Whether the page draws its players in its own layer. */
    fun isEmbedded() = embedded
}
