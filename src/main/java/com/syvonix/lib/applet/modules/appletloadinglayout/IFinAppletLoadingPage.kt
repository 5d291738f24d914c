package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * The page shown while an applet loads, with a loading layout and a failure layout the host app
 * supplies (the failure layout starts hidden); the runtime calls onUpdate with the applet's title
 * and icon, and onLoadingFailure when loading fails.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    private val loadingView: View by lazy { inflateChild(getLoadingLayoutRes()) }
    private val failureView: View by lazy { inflateChild(getFailureLayoutRes()).apply { visibility = View.GONE } }

    abstract fun getLoadingLayoutRes(): Int

    abstract fun getFailureLayoutRes(): Int

    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    abstract fun onLoadingFailure(msg: String)

    abstract fun onLoadingFailure(title: String, msg: String)

    fun getLoadingLayout(): View = loadingView

    fun getFailureLayout(): View = failureView

    /** The same layouts, as the runtime's screen adaptive reads them. */
    @get:JvmName("loadingLayoutView")
    val loadingLayout: View get() = loadingView

    @get:JvmName("failureLayoutView")
    val failureLayout: View get() = failureView

    private fun inflateChild(layoutRes: Int): View =
        LayoutInflater.from(context).inflate(layoutRes, this, false).also { addView(it) }
}
