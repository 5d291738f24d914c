package com.syvonix.lib.applet.main.state.idle

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which nothing started yet. */
class FinAppletIdleState(host: Host) : BaseAppletState(host)
