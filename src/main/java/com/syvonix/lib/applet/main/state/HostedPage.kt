package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainHandler

/** A page of an applet's screen that its host shows (loading, error, ...); initialize shows it. */
abstract class HostedPage(val host: Host) {
    protected fun initialize() = MainHandler.runOnUiThread { host.showPage(this) }
}
