package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the service loads the applet's code. */
class FinAppletServiceLoadState(host: Host) : BaseAppletState(host)
