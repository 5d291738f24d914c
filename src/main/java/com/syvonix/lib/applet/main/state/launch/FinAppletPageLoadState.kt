package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the first page loads. */
class FinAppletPageLoadState(host: Host) : BaseAppletState(host)
