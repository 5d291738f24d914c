// Stand-in for RemoteDebugManager (RemoteDebugManager.kt is out of the build: it needs the debugger package and a web socket client that exist nowhere).
package com.syvonix.lib.applet.remotedebug

/**
 * A remote-debug applet's debugging session. Nothing connects one in this build (connect is in the
 * real file only), so closing it, as the loader does when a remote-debug applet's screen goes, has
 * nothing to close: the real close's "not enabled" case.
 */
object RemoteDebugManager {
    fun close() = Unit
}
