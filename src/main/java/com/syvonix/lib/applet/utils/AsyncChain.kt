package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors

/** A blocking task run off the main thread, whose result or error goes to its handlers on the main thread. */
class AsyncChain<T> private constructor(private val task: () -> T) {
    private var success: ((T) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null

    fun onSuccess(block: (T) -> Unit) = apply { success = block }

    fun onError(block: (Throwable) -> Unit) = apply { error = block }

    fun execute() {
        executor.execute {
            val result = runCatching(task)
            MainHandler.runOnUiThread { result.fold({ success?.invoke(it) }, { error?.invoke(it) }) }
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        fun <T> doAsync(task: () -> T): AsyncChain<T> = AsyncChain(task)
    }
}
