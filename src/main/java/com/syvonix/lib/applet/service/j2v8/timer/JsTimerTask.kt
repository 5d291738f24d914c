package com.syvonix.lib.applet.service.j2v8.timer

import com.syvonix.lib.applet.service.j2v8.executor.V8Executor
import java.util.TimerTask

/**
 * A script's timer [timerId] (setTimeout after [delay] ms, setInterval every [period] ms): each time it
 * fires, its [callback] runs on the runtime's thread, through [executor].
 */
class JsTimerTask(
    val timerId: Int,
    val delay: Long,
    val period: Long,
    private val executor: V8Executor,
    private val callback: Runnable
) : TimerTask() {

    override fun run() = executor.post(callback)
}
