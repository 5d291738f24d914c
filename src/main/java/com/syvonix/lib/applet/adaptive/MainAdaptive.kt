/*
 * Adds loading-page and app-config hooks to the configuration tracking for FinAppHomeActivity.
 * onStart either waits for the host's config or reuses appConfig. In both cases it registers an
 * initialize callback that stores the config and calls onConfigLoaded, and it hooks the loading
 * page's attach and detach. Attaching the loading view counts as loading start and begins watching
 * layout passes, in which the failure layout turning VISIBLE signals an error; detaching counts as
 * success. The hooks here are empty or only log.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletRuntime
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.BasePageView
import com.syvonix.lib.applet.utils.MainHandler

open class MainAdaptive(activity: FinAppHomeActivity) : ActivityAdaptive(activity), AppletRuntime.AdaptiveListener {

    var appConfig: AppConfig? = null
    /**
     * Last seen visibilities of the loading and failure layouts, taken from the loading page on
     * every attach. Only failureVisibility is compared later.
     */
    private var loadingVisibility = View.VISIBLE
    private var failureVisibility = View.VISIBLE

    /**
     * appHost is read on first use rather than at construction.
     */
    private val appHostDelegate = lazy { activity.appHost }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            getLoadingPage()?.let {
                loadingVisibility = it.loadingLayout.visibility
                failureVisibility = it.failureLayout.visibility
            }
            // The loading start is reported after the snapshot, so the layout listener compares
            // against the state at attach time.
            onAppletLoadingStart()
            v.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            onAppletLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun onStart() {

        // appConfig stays null until an initialize callback has fired, so the first onStart waits
        // for the host while later ones reuse the stored config.
        if (appConfig == null) {
            getAppHost2().let { host ->
                host.addConfigCallback(object : Host.ConfigCallback {

                    override fun onConfigLoaded(config: AppConfig) {
                        // Registration with the runtime is posted rather than done inline. If
                        // getAppletRuntime returns null when the post runs, no listener is set.
                        MainHandler.get().post {
                            getAppHost2().getAppletRuntime()?.let {
                                it.setAdaptiveListener(this@MainAdaptive)
                            }
                        }
                        config.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                            override fun onInitialize(config: AppConfig) {
                                appConfig = config
                                this@MainAdaptive.onConfigLoaded(config)
                            }
                        })
                    }
                })
            }
        } else {
            appConfig?.let {
                it.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                    override fun onInitialize(config: AppConfig) {
                        appConfig = config
                        onConfigLoaded(config)
                    }
                })
            }
        }

        (getLoadingPage() as View?)?.let {
            // Removing before adding keeps a single registration on this view, even though onStart
            // runs on every activity start.
            it.removeOnAttachStateChangeListener(attachStateListener)
            it.addOnAttachStateChangeListener(attachStateListener)
        }


    }

    open fun onConfigLoaded(config: AppConfig) {}

    override fun onPageAttached(page: BasePageView) {}

    override fun onPageDetached(page: BasePageView) {}

    override fun onPageChanged(fromPage: BasePageView, toPage: BasePageView) {}

    /**
     * Runs on every layout pass but reports only transitions. With failureVisibility GONE (8) and
     * a pass seeing VISIBLE (0), onAppletLoadingError runs once and the stored value becomes
     * VISIBLE; a later pass seeing GONE only updates the stored value.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val visibility = getLoadingPage()?.failureLayout?.visibility
        if (visibility != null && visibility != failureVisibility) {
            if (visibility == View.VISIBLE) {
                onAppletLoadingError()
            }
            failureVisibility = visibility
        }
    }

    open fun onAppletLoadingStart() {
        FLog.d("MainAdaptive", "onAppletLoadingStart")
    }

    open fun onAppletLoadingError() {
        FLog.d("MainAdaptive", "onAppletLoadingError")
    }


    open fun onAppletLoadingSuccess() {
        FLog.d("MainAdaptive", "onAppletLoadingSuccess")
    }

    fun getAppHost2(): AppHost = appHostDelegate.value

    fun getLoadingPage(): IFinAppletLoadingPage? {
        return getAppHost2().getAppletLoadingPage()
    }
}
