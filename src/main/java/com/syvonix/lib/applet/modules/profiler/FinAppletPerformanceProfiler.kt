package com.syvonix.lib.applet.modules.profiler

/** The load's step timer that PerformanceReporter names: performance/stats' AppletPerformanceTracker. */
typealias FinAppletPerformanceProfiler = com.syvonix.lib.applet.performance.stats.AppletPerformanceTracker
