package com.syvonix.lib.applet.main.state.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the stored package launches while its store is asked for an update. */
class FinAppletHasCacheLaunchState(host: Host) : BaseAppletState(host)
