/*
 * Keeps JavaScript timer tasks on one java.util.Timer, indexed by timerId so they can be cancelled
 * by id; delays and periods are in milliseconds.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import android.util.SparseArray
import java.util.Timer

class TimerManager {
    private val timer by lazy { Timer() }
    private val timerTasks by lazy { SparseArray<JsTimerTask>() }

    fun scheduleRepeating(task: JsTimerTask) {
        timerTasks.put(task.timerId, task)
        try {
            timer.scheduleAtFixedRate(task, task.delay, task.period)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(task: JsTimerTask) {
        timerTasks.put(task.timerId, task)
        try {
            timer.schedule(task, task.delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelTask(id: Int) {
        timerTasks[id]?.cancel()
        timerTasks.remove(id)
    }

    fun cancelAll() {
        // A cancelled Timer cannot schedule again, so later schedule calls throw
        // IllegalStateException, which is caught and printed.
        timer.cancel()
        timerTasks.clear()
    }
}
