package com.syvonix.lib.applet.main.state.checkupdate

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState

/** The load state in which a sub-package unzips. */
class FinAppletUnzipPackageState(host: Host) : BaseAppletState(host)
