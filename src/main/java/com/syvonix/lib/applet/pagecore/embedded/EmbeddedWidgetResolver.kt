package com.syvonix.lib.applet.pagecore.embedded

import com.syvonix.lib.applet.media.video.live.LivePlayerManager
import com.syvonix.lib.applet.media.video.live.LivePusherManager
import com.syvonix.lib.applet.page.PageCore

/** Finds the native view that a same-layer widget of [pageCore] names. */
class EmbeddedWidgetResolver(private val pageCore: PageCore) {

    /** The page's own native view (a camera or video that the page inserted) with the id [name]. */
    fun resolvePrimary(name: String) = EmbeddedWidgetResult(pageCore.nativeView(name))

    /** The view of the live player, else of the live pusher, with the id [name] (the host's live components). */
    fun resolveSecondary(name: String) = EmbeddedWidgetResult(
        LivePlayerManager.getPlayerContext(name)?.innerPlayer ?: LivePusherManager.getPusherContext(name)?.innerPusher
    )
}
