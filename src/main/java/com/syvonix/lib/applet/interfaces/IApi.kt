package com.syvonix.lib.applet.interfaces

/** What the runtime's API modules (routers of JS-bridge calls by name) have in common. */
interface IApi {
    /** The API names this module answers. */
    fun apis(): Array<String>
}
