/*
 * Entries come in either as one measure through addPerformance or as a span opened by
 * traceEventStart and closed by traceEventEnd. They are read either at once or through a callback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.Performance

/** The performance entries of a running applet, and who hears of new ones. */
interface IAppletPerformanceManager {
    fun addPerformance(performance: Performance)
    fun getPerformanceList(): List<Performance>
    fun getPerformanceList(callback: FinCallback<List<Performance>>)
    fun traceEventStart(performance: Performance)
    fun traceEventEnd(performance: Performance)
    /**
     * Each listener is registered together with the entry types it is given, and it receives its
     * events as a list.
     */
    fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener)
    fun removePerformanceListener(performanceListener: PerformanceListener)

    fun interface PerformanceListener {
        fun onPerformanceEvents(performances: List<Performance>)
    }
}
