/*
 * A process-wide thread pool, sized at twice the available processors, runs functions in the
 * background and returns a Future for each result.
 */
package com.syvonix.lib.applet.modules.ext

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {

    private val executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(function: () -> T): Future<T> {
        return executor.submit(FunctionCallable(function))
    }

}
