/*
 * Runs blocks on BackgroundExecutor with the receiver held only through a WeakReference. It also
 * runs blocks on the main thread, inline when the caller is already there and posted otherwise.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val exceptionHandler: (Throwable) -> Unit = {
    it.printStackTrace()
}

fun <T> T.runAsync(
    onError: ((Throwable) -> Unit)? = exceptionHandler,
    block: WeakHolder<T>.() -> Unit
): Future<Unit> {
    // The background task captures only this holder, not the receiver itself.
    val holder = WeakHolder(WeakReference(this))
    return BackgroundExecutor.submit<Unit> {
        try {
            holder.run(block)
        } catch (e: Throwable) {
            // Errors go to onError, which prints the stack trace by default; passing null drops
            // them.
            onError?.invoke(e)
        }
    }
}

fun runOnMainThread(context: Context, block: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        context.run(block)
    } else {
        HandlerHolder.handler().post {
            context.run(block)
        }
    }
}
