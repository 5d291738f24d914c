package com.syvonix.lib.applet.sdk.api

/** How a request that an IAppletNetWorkRequestHandler took over ended. */
enum class DelegateResult {
    Success,
    Fail
}
