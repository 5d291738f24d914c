/*
 * Runs as a scheduler task that resumes a coroutine continuation with a state supplied by a
 * subclass. run takes the state once and installs the continuation's thread-context elements. If
 * the mode is cancellable and the Job is no longer active, it resumes with the Job's cancellation
 * exception. Otherwise it resumes with the failure or the success value decoded from the state. It
 * then restores the thread context and always calls taskContext.afterTask. Failures from the
 * machinery itself, or from afterTask, are merged and sent to handleCoroutineException.
 */
package app.task

import kotlinx.coroutines.*
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.Task as BaseTask
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * resumeMode uses the integer codes read by isCancellableMode and isReusableMode: 1 and 2 are
 * cancellable, and 2 is also reusable.
 */
internal abstract class DispatchedTask<in T>(
    @JvmField var resumeMode: Int
) : BaseTask() {

    internal abstract val delegate: Continuation<T>

    /**
     * Each resume path calls this once and decodes the one value it gets back.
     */
    internal abstract fun takeState(): Any?

    internal open fun getExceptionFromState(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.cause

    @Suppress("UNCHECKED_CAST")
    internal open fun <T> getSuccessfulResult(state: Any?): T =
        state as T

    /**
     * Called when a success state was taken but the Job was cancelled, so the subclass can dispose
     * of that result.
     */
    internal abstract fun cancelCompletedResult(takenState: Any?, cause: Throwable)

    /**
     * Wraps the exception from [run] or from the task context's completion into a [CoroutinesInternalError]
     * and hands it to [handleCoroutineException] with the delegate's context.
     */
    internal fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            // When both fail, the afterTask failure is kept as a suppressed exception of the run
            // failure.
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", cause!!)
        handleCoroutineException(delegate.context, reason)
    }

    override fun run() {
        // Read before the try so the finally block can still call afterTask if the delegate cast
        // below throws.
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            // A delegate that is not a DispatchedContinuation throws here; the outer catch treats
            // it as fatal.
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val threadContext = continuation.context
            val oldState = updateThreadContext(threadContext, countOrElement)
            // NO_THREAD_ELEMENTS means nothing was installed; otherwise the undispatched
            // completion is told about oldState so it can restore it.
            val undispatchedCompletion = if (oldState !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(threadContext, oldState)
            } else {
                null
            }
            try {
                val context = continuation.context
                val state = takeState()
                val exception = getExceptionFromState(state)
                // Cancellation is checked only for a success state in a cancellable mode: with
                // resumeMode 1, an inactive Job and state "x", the continuation gets the
                // CancellationException instead of "x".
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelCompletedResult(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(exception))
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                // The context is restored here unless an undispatched completion reports that it
                // will restore it later.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(threadContext, oldState)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // afterTask runs on every path, and runCatching keeps its failure so that it can be
            // merged with any run failure.
            val result = kotlin.runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }
}
