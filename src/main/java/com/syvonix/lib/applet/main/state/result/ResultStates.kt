package com.syvonix.lib.applet.main.state.result

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.BaseAppletState
import com.syvonix.lib.applet.model.Error

/** A state the load ended in with a failure. */
interface FailureState {
    val error: Error
}

/** A state the applet waits in while its screen is not shown. */
interface BackgroundState

/** The applet failed to load; its error page shows [error]. */
class FinAppletFailureState(host: Host, override val error: Error) : BaseAppletState(host), FailureState {
    override fun onStart() = host.showError(error)
}

/** The applet loaded but a page of it failed. */
class FinAppletPageFailureState(host: Host, override val error: Error) : BaseAppletState(host), FailureState {
    override fun onStart() = host.showError(error)
}

/** The applet loaded. */
class FinAppletSuccessState(host: Host) : BaseAppletState(host)
