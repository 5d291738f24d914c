package com.syvonix.lib.applet.main.event

/** Takes the events of an applet's load (FinAppletEventManager hands each on), a sub-package's with its package name. */
interface AppletEventReporter {
    fun reportEvent(appId: String, name: String, timestamp: Long)

    fun reportEventWithExtra(appId: String, subPackageName: String, name: String, timestamp: Long)
}
