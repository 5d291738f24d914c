/*
 * Drives a V8 runtime through the main host's canvas views rather than through a thread of its
 * own. The native library is loaded at construction. start registers a render task whose first
 * surface creation builds the runtime, injects the host bindings, calls setupV8 and unregisters
 * the task. post and shutdown both forward runnables to the canvas views, and shutdown's runnable
 * releases the runtime and clears the field.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.canvas.render.RenderTaskRegistry
import com.syvonix.lib.applet.canvas2.CanvasView
import com.syvonix.lib.applet.main.AppletHostManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CpuAbiUtils
import com.syvonix.lib.applet.utils.StorageUtil

@SuppressLint("UnsafeDynamicallyLoadedCode")
abstract class V8GameExecutor(
    private val activity: FinAppHomeActivity
) : V8Executor {

    private var v8: V8? = null

    init {
        try {
            System.load(StorageUtil.getNativeLibPath(activity.applicationContext, CpuAbiUtils.getCPUArch()))
        } catch (t: Throwable) {
            FLog.e("J2V8GameExecutor", "load j2v8 so failed", t)
        }
        FLog.d("J2V8GameExecutor", "J2V8GameExecutor init --->")
    }

    override fun shutdown() {
        post(Runnable {
            peekV8()?.release(false)
            v8 = null
        })
    }

    override fun post(runnable: Runnable) {
        // Hands the runnable to each canvas view the host reports, so with several views it runs
        // once per view, and with none it is dropped.
        withHost {
            it.post(runnable)
        }
    }

    override fun start() {
        withHost { host ->
            host.addRenderTask(object : RenderTaskRegistry.RenderTask {
                override fun onSurfaceDestroyed() {
                    FLog.d("J2V8GameExecutor", "onSurfaceDestroyed")
                }

                override fun onThreadDestroyed() {
                    FLog.d("J2V8GameExecutor", "onThreadDestroyed")
                }

                override fun onSurfaceCreated() {
                    // The null check keeps a later surface creation from building a second
                    // runtime; the task removes itself once the bindings and setupV8 are done.
                    if (peekV8() == null) {
                        v8 = V8.createV8RuntimeForSyvonix(
                            null,
                            StorageUtil.getNativeLibPath(activity.applicationContext, CpuAbiUtils.getCPUArch())
                        )
                        host.injectBindings(requireV8())
                        setupV8(requireV8())
                        host.removeRenderTask(this)
                    }
                }

                override fun onThreadCreated() {
                    FLog.d("J2V8GameExecutor", "onThreadCreated")
                }

            })
        }
    }

    private inline fun withHost(crossinline fn: (CanvasView) -> Unit) {
        getMainHost().forEachCanvasView {
            fn(it)
        }
    }

    private fun getMainHost(): AppletHostManager {
        return AppletHostManager.getInstance(activity)
    }

    private fun peekV8() = v8

    /**
     * Throws if called before onSurfaceCreated creates the runtime or after shutdown clears it.
     */
    private fun requireV8(): V8 = v8!!
}
