/*
 * Logs how long each applet launch stage takes, keyed by appId. Each event is appended to that
 * app's history. A "done"-style event first looks back through the history for its paired start by
 * name and logs the elapsed time. A "start" event clears the history, so every launch is measured
 * afresh. Sub-package events get the package name appended to their name, so different packages
 * are timed separately. Nothing is returned; results go only to the debug log.
 */
package com.syvonix.lib.applet.performance.stats

import com.syvonix.lib.applet.main.event.AppletEvent
import com.syvonix.lib.applet.modules.ext.CallbackDispatcher
import com.syvonix.lib.applet.modules.log.FLog

import java.text.SimpleDateFormat

class AppletPerformanceTracker {

    companion object {
        private const val TAG = "AppletPerformance"
    }

    /**
     * Holds, for each appId, the events in arrival order since that app's last "start".
     */
    private val appletEvents by lazy { HashMap<String, MutableList<AppletEvent>>() }

    private val format by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS") }

    fun recordEvent(event: AppletEvent) {
        val appId = event.appId
        // getOrPut creates the list on the first event for an app. The local name shadows the map.
        val appletEvents = appletEvents.getOrPut(appId) { mutableListOf() }
        val time = event.timestamp
        when (event.name) {
            "start" -> {
                // The history is cleared before storing this event, so events from an earlier run
                // can never pair with this one.
                appletEvents.clear()
                appletEvents.add(event)
                val date = format.format(System.currentTimeMillis())
                FLog.d(TAG, "Start applet $appId $date")
            }
            "success" -> {
                // Success logs two costs: one since on_service_start and the whole launch since
                // "start" under the key "all".
                reportStepCost(appId, appletEvents, "on_service_start", time, "success")
                reportStepCost(appId, appletEvents, "start", time, "all")
                appletEvents.add(event)
            }
            "failure" -> {
                // With no start name, the cost is measured from whatever event was recorded last.
                reportStepCost(appId, appletEvents, null, time, "failure")
                reportStepCost(appId, appletEvents, "start", time, "all")
                appletEvents.add(event)
            }
            "get_applet_info_done" -> {
                reportStepCost(appId, appletEvents, "get_applet_info_start", time, "get_applet_info")
                appletEvents.add(event)
            }
            "download_framework_done" -> {
                reportStepCost(appId, appletEvents, "download_framework_start", time, "download_framework")
                appletEvents.add(event)
            }
            "unzip_framework_done" -> {
                reportStepCost(appId, appletEvents, "unzip_framework_start", time, "unzip_framework")
                appletEvents.add(event)
            }
            "get_framework_info_done" -> {
                reportStepCost(appId, appletEvents, "get_framework_info_start", time, "get_framework_info")
                appletEvents.add(event)
            }
            "download_applet_done" -> {
                reportStepCost(appId, appletEvents, "download_applet_start", time, "download_applet")
                appletEvents.add(event)
            }
            "unzip_applet_done" -> {
                reportStepCost(appId, appletEvents, "unzip_applet_start", time, "unzip_applet")
                appletEvents.add(event)
            }
            "launch_applet_start" -> {
                // The cost from "start" to launch_applet_start is logged under the key "start".
                reportStepCost(appId, appletEvents, "start", time, "start")
                appletEvents.add(event)
            }
            "launch_applet_done" -> {
                reportStepCost(appId, appletEvents, "launch_applet_start", time, "launch")
                appletEvents.add(event)
            }
            "on_service_start" -> {
                reportStepCost(appId, appletEvents, "load_service_start", time, "service_start")
                appletEvents.add(event)
            }
            else -> {
                appletEvents.add(event)
            }
        }
    }

    fun recordSubPackageEvent(event: AppletEvent, packageName: String) {
        val appId = event.appId
        val appletEvents = appletEvents.getOrPut(appId) { mutableListOf() }
        // Example: download_sub_package_start for package "main" is stored as
        // "download_sub_package_start_main", the name the matching done branch looks up.
        val name = "${event.name}_${packageName}"
        val time = event.timestamp
        // Sub-package event names other than these four are neither stored nor timed.
        when (event.name) {
            "download_sub_package_start",
            "unzip_sub_package_start" -> {
                appletEvents.add(AppletEvent(appId, name, time))
            }
            "download_sub_package_done" -> {
                reportStepCost(
                    appId,
                    appletEvents,
                    "download_sub_package_start_${packageName}",
                    time,
                    "download_package_${packageName}"
                )
                appletEvents.add(AppletEvent(appId, name, time))
            }
            "unzip_sub_package_done" -> {
                reportStepCost(
                    appId,
                    appletEvents,
                    "unzip_sub_package_start_${packageName}",
                    time,
                    "unzip_package_${packageName}"
                )
                appletEvents.add(AppletEvent(appId, name, time))
            }
        }
    }

    private fun reportStepCost(
        appId: String,
        events: List<AppletEvent>,
        currentEvent: String?,
        time: Long,
        key: String
    ) {
        // Example: time 5000 with the last event at 4200 logs 800. With an empty history, the
        // subtraction uses 0 and logs the raw timestamp.
        if (currentEvent.isNullOrBlank()) {
            FLog.d(TAG, "$appId $key cost time : ${time - (events.lastOrNull()?.timestamp ?: 0)}")
        } else {
            try {
                // 以同名的起始事件计算耗时
                CallbackDispatcher.dispatch(events.filterNotNull(), {
                    if (currentEvent == it.name) {
                        FLog.d(TAG, "$appId $key cost time : ${time - it.timestamp}")
                    }
                }, {})
            } catch (e: Exception) {
                // Failures are printed and swallowed, so the caller still appends its event
                // afterwards.
                e.printStackTrace()
            }
        }
    }
}
