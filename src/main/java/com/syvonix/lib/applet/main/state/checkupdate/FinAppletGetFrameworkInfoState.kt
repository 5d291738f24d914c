package com.syvonix.lib.applet.main.state.checkupdate

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the framework's info is asked of the store. */
class FinAppletGetFrameworkInfoState(host: Host) : BaseAppletState(host)
