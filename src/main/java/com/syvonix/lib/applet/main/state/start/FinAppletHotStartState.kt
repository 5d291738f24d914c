package com.syvonix.lib.applet.main.state.start

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which a start that brings the running applet back. */
class FinAppletHotStartState(host: Host) : BaseAppletState(host)
