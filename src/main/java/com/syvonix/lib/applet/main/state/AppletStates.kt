package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error

/**
 * A state of an applet's load, as the state manager moves through them: [onStart] runs when the
 * manager enters it.
 */
abstract class BaseAppletState(val host: Host) : AppletState {
    override val name: String
        get() = AppletState.nameOf(this)

    open fun onStart() {}

    open fun onStop() {}
}
