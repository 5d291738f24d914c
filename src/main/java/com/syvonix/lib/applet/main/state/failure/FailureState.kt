package com.syvonix.lib.applet.main.state.failure

/** The same failure state, under the package name the loader imports it from. */
typealias FailureState = com.syvonix.lib.applet.main.state.result.FailureState
