/*
 * Chained setters collect the tasks, and setResultCallback starts the run. The info task's success
 * hands the applet to a new thread. There, a two-count latch waits for the package branch and the
 * framework branch; each branch either counts down at once or leaves the count to its task. The
 * tasks write their results through sinks into locals of getRest. Once both counts drop, the
 * outcome is posted to the main thread, and exactly one of the three result methods hears it.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File
import java.util.concurrent.CountDownLatch

/** A step's value or its error. */
class TaskResult<V, E>(val value: V?, val error: E?)

/**
 * Gets what an applet's start needs side by side: first its info, then its package (the stored
 * one when it is the same version and MD5) and the framework (given, or loaded by its task); the
 * result callback hears the outcome on the main thread once both are there.
 */
class ParallelGetter(private val host: Host) {

    /**
     * execute reports through onSuccess or onError; only onSuccess leads on to the package and
     * framework steps.
     */
    interface AppletInfoCallback<A, E> {
        fun execute(onSuccess: (A) -> Unit, onError: (E) -> Unit)
    }

    /**
     * download must hand its result to the sink before counting the latch down exactly once, since
     * getRest reads the result right after await; if it never counts down, the worker thread never
     * wakes.
     */
    interface DownloadAppletTask {
        fun download(applet: FinApplet, sink: DownloadCallbackSink, latch: CountDownLatch)
    }

    /**
     * A fun interface, so getRest can pass a plain lambda as the sink.
     */
    fun interface DownloadCallbackSink {
        fun onResult(result: TaskResult<DownloadResult, ApiError>)
    }

    /**
     * isCached is true only when storedPackage supplied the file.
     */
    class DownloadResult(val isCached: Boolean, val file: File?)

    /**
     * The same latch rule as for downloads holds: deliver to the sink first, then count down once.
     */
    interface FrameworkTask<A> {
        fun load(applet: A, frameworkSink: FrameworkSink, latch: CountDownLatch)
    }

    /**
     * Both methods store the result as it is; getRest tells failure apart only by the result's
     * error field.
     */
    interface FrameworkSink {
        fun onSuccess(result: TaskResult<FrameworkInfo, ApiError>)
        fun onError(result: TaskResult<FrameworkInfo, ApiError>)
    }

    interface ResultCallback {
        fun onComplete(applet: FinApplet, info: FrameworkInfo?, result: DownloadResult)
        fun onGetFrameworkException(exception: ApiError)
        fun onGetAppletException(exception: ApiError)
    }

    private var infoTask: AppletInfoCallback<FinApplet, ApiError>? = null
    private var downloadTask: DownloadAppletTask? = null
    /**
     * When set, the framework branch counts as done and frameworkTask is never called.
     */
    private var frameworkInfo: FrameworkInfo? = null
    private var frameworkTask: FrameworkTask<FinApplet>? = null

    /**
     * Each setter returns this for chaining, and all of them must come before setResultCallback,
     * which starts the run.
     */
    fun setPreGetAppletInfoTask(task: AppletInfoCallback<FinApplet, ApiError>) = apply { infoTask = task }

    fun setDownloadAppletTask(task: DownloadAppletTask) = apply { downloadTask = task }

    fun setFrameworkInfo(info: FrameworkInfo) = apply { frameworkInfo = info }

    fun setFrameworkTask(task: FrameworkTask<FinApplet>) = apply { frameworkTask = task }

    /** Takes the result callback and starts. */
    fun setResultCallback(callback: ResultCallback) = apply {
        // With no info task, nothing runs and the callback never hears anything.
        val task = infoTask ?: return@apply
        // A new thread is needed because getRest blocks on latch.await; the info task's error
        // reaches no one here.
        task.execute({ applet -> Thread { getRest(applet, callback) }.start() }, { /* the info task reported its error */ })
    }

    private fun getRest(applet: FinApplet, callback: ResultCallback) {
        // Two counts, one per branch: the package branch and the framework branch.
        val latch = CountDownLatch(2)
        var download: TaskResult<DownloadResult, ApiError>? = null
        var framework: TaskResult<FrameworkInfo, ApiError>? = frameworkInfo?.let { TaskResult(it, null) }
        val stored = storedPackage(applet)
        if (stored != null) {
            download = TaskResult(DownloadResult(true, stored), null)
            latch.countDown()
        } else {
            val task = downloadTask
            // With no download task, the count drops while download stays null, which later
            // becomes the "no package" error 13001.
            if (task == null) latch.countDown() else task.download(applet, { download = it }, latch)
        }
        val fwTask = frameworkTask
        // Given info, or no task at all, ends this branch at once; with neither, framework stays
        // null and onComplete gets null info.
        if (framework != null || fwTask == null) {
            latch.countDown()
        } else {
            fwTask.load(applet, object : FrameworkSink {
                override fun onSuccess(result: TaskResult<FrameworkInfo, ApiError>) { framework = result }
                override fun onError(result: TaskResult<FrameworkInfo, ApiError>) { framework = result }
            }, latch)
        }
        // Blocks this worker thread until both branches have counted down.
        latch.await()
        MainHandler.runOnUiThread {
            val d = download
            val f = framework
            when {
                // Package problems take priority: if both the package and the framework fail, only
                // onGetAppletException is called.
                d?.error != null || d?.value == null -> callback.onGetAppletException(d?.error ?: ApiError.withError("no package", 13001))
                f?.error != null -> callback.onGetFrameworkException(f.error)
                else -> callback.onComplete(applet, f?.value, d.value)
            }
        }
    }

    /** The stored package of the same applet version, when its file is still there unchanged. */
    private fun storedPackage(applet: FinApplet): File? {
        // A new downloader is built on each call from the host's config, only to read the local
        // record for this id and type.
        val local = com.syvonix.lib.applet.sync.FinAppDownloader(host.activity.application, host.finAppConfig, host.getFinStoreConfig())
            .getLocalApplet(applet.id, applet.appletType) ?: return null
        val file = local.path?.let { File(it) } ?: return null
        // The recorded version and MD5 must match the applet's, and the path must be an existing
        // file.
        if (local.version != applet.version || local.fileMd5 != applet.fileMd5 || !file.isFile) return null
        // The file is hashed only when the applet declares an MD5; with a null fileMd5 on both
        // sides, the file is accepted unhashed.
        return file.takeIf { applet.fileMd5.isNullOrEmpty() || MD5Utils.fileMD5(it) == applet.fileMd5 }
    }
}
