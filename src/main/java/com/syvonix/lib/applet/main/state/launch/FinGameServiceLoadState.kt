package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which a game's service loads. */
class FinGameServiceLoadState(host: Host) : BaseAppletState(host)
