package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the service reported ready. */
class FinAppletServiceReadyState(host: Host) : BaseAppletState(host)
