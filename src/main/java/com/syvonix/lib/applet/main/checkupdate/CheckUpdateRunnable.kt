package com.syvonix.lib.applet.main.checkupdate

/** The delayed check of [state]'s applet for an update: its store is asked for the applet's info. */
internal class CheckUpdateRunnable(val state: CheckUpdateState) : Runnable {
    override fun run() {
        state.requestApplet(CheckUpdateState.AppletInfoCallback(this), CheckUpdateState.AppletInfoErrorCallback(this))
    }
}
