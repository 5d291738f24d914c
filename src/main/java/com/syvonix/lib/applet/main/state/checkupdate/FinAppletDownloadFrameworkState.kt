package com.syvonix.lib.applet.main.state.checkupdate

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which the framework package downloads. */
class FinAppletDownloadFrameworkState(host: Host) : BaseAppletState(host)
