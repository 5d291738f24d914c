package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the applet's service script starts. */
class FinAppletServiceStartState(host: Host) : BaseAppletState(host)
