/*
 * Decides how a DispatchedTask resumes its continuation. dispatch hands the task to the
 * continuation's dispatcher when it can, runs it on the thread's unconfined event loop when no
 * dispatch is needed, and otherwise resumes at once. resume decodes the state into a Result and,
 * in undispatched use, installs the thread-context elements around the call. QueuedTask wraps a
 * task in the library's own task type so that the unconfined loop can queue it. The Int properties
 * classify the mode codes.
 */
package app.task

import kotlinx.coroutines.*
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation

internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    // Mode 4 is treated as undispatched: it skips the dispatcher and resumes with thread-context
    // handling.
    val undispatched = mode == 4
    // Direct dispatch needs the requested mode and the task's resumeMode to agree on
    // cancellability; mode 0 against resumeMode 1 falls through to resume.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            // The dispatcher declined, so the task runs on this thread through the unconfined
            // event loop.
            resumeUnconfined()
        }
    } else {
        // useMode is true only for mode 4, so only that path installs thread-context elements.
        resume(delegate, undispatched)
    }
}

internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, useMode: Boolean) {
    // Unlike DispatchedTask.run, this path does not check the Job for cancellation before
    // resuming.
    val state = takeState()
    val exception = getExceptionFromState(state)
    val result = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult<T>(state))
    if (useMode) {
        val dc = delegate as DispatchedContinuation<T>
        val continuation = dc.continuation
        val context = continuation.context
        // Holds the previous thread state returned by updateThreadContext, which the finally block
        // restores.
        val countOrElement = updateThreadContext(context, dc.countOrElement)
        val undispatchedCompletion = if (countOrElement !== NO_THREAD_ELEMENTS) {
            continuation.updateUndispatchedCompletion(context, countOrElement)
        } else {
            null
        }
        try {
            dc.continuation.resumeWith(result)
        } finally {
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, countOrElement)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

private fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // While a loop is already draining, the task is queued rather than resumed nested inside the
    // running loop's stack.
    if (eventLoop.isUnconfinedLoopActive) {
        // the unconfined loop is already running: queue this task on it
        eventLoop.dispatchUnconfined(QueuedTask(this))
    } else {
        // Marks the loop as in unconfined use while this thread drains it; the finally block
        // undoes the count.
        eventLoop.incrementUseCount(unconfined = true)
        try {
            resume(delegate, useMode = true)
            // Drains tasks queued by the resumed code, including QueuedTask instances from nested
            // dispatches.
            while (eventLoop.processUnconfinedEvent()) {
                // keep processing until no unconfined event is left
            }
        } catch (e: Throwable) {
            // Any throwable from the resume or the drain is reported as fatal, with no separate
            // afterTask failure.
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}

/**
 * The event loop's unconfined queue takes kotlinx.coroutines' own task type: this one runs a queued
 * task with that task's delegate and state.
 */
private class QueuedTask(private val task: DispatchedTask<*>) :
    kotlinx.coroutines.DispatchedTask<Nothing>(task.resumeMode) {
    /**
     * Every member forwards to the wrapped task; the library's getExceptionalResult maps to
     * getExceptionFromState.
     */
    override val delegate get() = task.delegate
    override fun takeState() = task.takeState()
    override fun cancelCompletedResult(takenState: Any?, cause: Throwable) = task.cancelCompletedResult(takenState, cause)
    override fun getExceptionalResult(state: Any?) = task.getExceptionFromState(state)
    override fun <T> getSuccessfulResult(state: Any?): T = task.getSuccessfulResult(state)
}

internal val Int.isCancellableMode get() =
    this == 1 || this == 2

internal val Int.isReusableMode get() =
    this == 2
