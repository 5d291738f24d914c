/*
 * Hosts a V8 runtime on a dedicated HandlerThread. Once the looper is ready, the native library is
 * loaded, the runtime is created and passed to setupV8, and post queues work onto that same
 * thread. A failed library load is only logged.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CpuAbiUtils
import com.syvonix.lib.applet.utils.StorageUtil

abstract class V8AndroidExecutor(
    private val context: Context
) : HandlerThread("V8-Async"), V8Executor {

    private lateinit var v8: V8

    /**
     * Created from looper on first use, so start() must run before post or shutdown.
     */
    private val handler by lazy {
        Handler(looper)
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        try {
            System.load(StorageUtil.getNativeLibPath(context.applicationContext, CpuAbiUtils.getCPUArch()))
        } catch (t: Throwable) {
            FLog.e("J2V8AndroidExecutor", "load j2v8 so failed", t)
        }

        v8 = V8.createV8RuntimeForSyvonix(
            null,
            StorageUtil.getNativeLibPath(context.applicationContext, CpuAbiUtils.getCPUArch())
        )
        setupV8(v8)
    }

    override fun shutdown() {
        handler.removeCallbacksAndMessages(null)
        handler.post { v8.release(false) }
        // quitSafely still runs the release that is already queued before the looper stops.
        quitSafely()
    }

    override fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
