/*
 * Forwards each reported event to a performance profiler, wrapped in an AppletEvent; events that
 * carry a sub-package name go to a separate recording method that also receives that name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

class PerformanceReporter : AppletEventReporter {
    /**
     * Built on the first report or the first read of finAppletPerformanceProfiler, then reused for
     * every later report.
     */
    private val profilerLazy: Lazy<FinAppletPerformanceProfiler> =
        lazy { FinAppletPerformanceProfiler() }

    val finAppletPerformanceProfiler by profilerLazy

    override fun reportEvent(appId: String, name: String, timestamp: Long) {
        finAppletPerformanceProfiler.recordEvent(AppletEvent(appId, name, timestamp))
    }

    override fun reportEventWithExtra(
        appId: String,
        subPackageName: String,
        name: String,
        timestamp: Long
    ) {
        finAppletPerformanceProfiler.recordSubPackageEvent(AppletEvent(appId, name, timestamp), subPackageName)
    }
}
