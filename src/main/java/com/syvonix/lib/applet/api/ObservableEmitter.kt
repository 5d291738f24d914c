package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.model.Event

/** Where a web view container's script calls go: an API answered at once ([handleSync]) or through the calling bridge ([handleAsync]). */
interface ObservableEmitter {
    fun handleSync(event: Event): String
    fun handleAsync(event: Event, bridge: IJSBridge)
}
