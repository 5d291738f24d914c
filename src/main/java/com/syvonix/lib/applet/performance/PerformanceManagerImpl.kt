/*
 * Collects Performance records for one host and fans each of them out to three places: in-process
 * listeners filtered by entry type, the cross-process AIDL service as JSON, and
 * PerformanceLogDelegate for reporting. Paired timings take two calls: traceEventStart parks a
 * start record, and traceEventEnd matches it, turns the two start times into a duration, then goes
 * through addPerformance. All three lists are CopyOnWriteArrayList, so iterating during a
 * concurrent add or remove does not throw.
 */
package com.syvonix.lib.applet.performance

import android.os.RemoteException

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.PerformanceLogDelegate
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 1. Performance统计数据
 * 2. onPerformanceEvents事件派发
 */
class PerformanceManagerImpl(private val host: Host) : IAppletPerformanceManager {

    companion object {
        private const val TAG = "PerformanceManagerImpl"
    }

    // Performance缓存
    private val performanceList = CopyOnWriteArrayList<Performance>()
    /**
     * Start records waiting for their end. A start is removed only when it is matched, so a start
     * that never gets an end stays here.
     */
    private val pendingTraces = CopyOnWriteArrayList<Performance>()
    // 监听列表(监听过滤条件/监听器)
    private val listeners =
        CopyOnWriteArrayList<Pair<List<String>, IAppletPerformanceManager.PerformanceListener>>()

    // 首先缓存统计数据
    override fun addPerformance(performance: Performance) {
        val str = performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""
        FLog.d(
            TAG,
            "addPerformance: ${performance.entryType} ${performance.name} ${performance.duration}$str"
        )
        // The record is cached before dispatch, so a listener that reads getPerformanceList during
        // onPerformanceEvents already sees it.
        performanceList.add(performance)
        dispatchEvent(performance)
    }

    override fun getPerformanceList(): List<Performance> {
        // This returns the live cache itself, so later additions show up in the caller's
        // reference.
        return performanceList
    }

    override fun traceEventEnd(performance: Performance) {
        // A start matches on the same entryType and name. Tag is compared only when the end record
        // carries one, so a tag-less end takes the earliest such start whatever its tag.
        pendingTraces.find {
            it.entryType == performance.entryType
                    && it.name == performance.name
                    && (performance.tag == null || it.tag == performance.tag)
        }?.let {
            // Example: a start at 1000 and an end at 1450 give duration 450, and startTime is
            // reset to 1000. A null time counts as 0.
            performance.duration = (performance.startTime ?: 0) - (it.startTime ?: 0)
            performance.startTime = it.startTime
            if (performance.entryType == "navigation") {
                if (performance.name == "route") {
                    performance.referrerPageId = it.referrerPageId
                    performance.referrerPath = it.referrerPath
                }
            }
            // With no match, duration is left as passed and the record is still added.
            pendingTraces.remove(it)
        }
        val str = performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""
        FLog.d(
            TAG,
            "trace event end: ${performance.entryType} ${performance.name} ${performance.duration}$str"
        )
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d(
            TAG,
            "trace event start: ${performance.entryType} ${performance.name} ${performance.startTime}"
        )
        pendingTraces.add(performance)
    }

    private fun dispatchEvent(performance: Performance) {
        // 通知注册的监听
        listeners.forEach { item ->
            if (item.first.contains(performance.entryType)) {
                // Each matching listener gets a one-element list. A listener registered with an
                // empty filter never fires.
                item.second.onPerformanceEvents(listOf(performance))
            }
        }
        // 通过跨进程服务通知
        host.invokeAidlServerApi("onPerformanceEvent") {
            try {
                // A RemoteException is only printed, so the log report below still runs. The block
                // returns null.
                notifyPerformanceEvent(host.appId, gSon.toJson(performance))
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
        // 统计数据上报
        PerformanceLogDelegate.reportPerformance(host.finAppInfo, performance)
    }

    override fun getPerformanceList(callback: FinCallback<List<Performance>>) {
        callback.onSuccess(performanceList)
    }

    override fun addPerformanceListener(
        entryTypes: List<String>,
        performanceListener: IAppletPerformanceManager.PerformanceListener
    ) {
        listeners.add(Pair(entryTypes, performanceListener))
    }

    override fun removePerformanceListener(performanceListener: IAppletPerformanceManager.PerformanceListener) {
        // This drops every pair holding this listener, so one registered under several filters is
        // removed entirely.
        listeners.removeAll { it.second == performanceListener }
    }

}
