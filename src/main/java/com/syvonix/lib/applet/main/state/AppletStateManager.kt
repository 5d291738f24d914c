package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadAppletState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadFrameworkState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletDownloadPackageState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletGetAppletInfoState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletGetFrameworkInfoState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipAppletState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipFrameworkState
import com.syvonix.lib.applet.main.state.checkupdate.FinAppletUnzipPackageState
import com.syvonix.lib.applet.main.state.idle.FinAppletIdleState
import com.syvonix.lib.applet.main.state.launch.FinAppletHasCacheLaunchState
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.FinAppletFailureState
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceLoadState
import com.syvonix.lib.applet.main.state.launch.FinAppletServiceReadyState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logAppletStatus
import com.syvonix.lib.applet.utils.MainHandler

interface IFinAppletStateManager {
    fun getCurrentState(): AppletState

    /** The names of the states passed so far, in order. */
    fun history(): List<String>

    fun moveTo(state: BaseAppletState)

    fun onLoadEvent(event: String)

    fun onFailure(error: Error, hasDownloadedApplet: Boolean)

    fun isLaunched(): Boolean

    /** The applet's loading is done: its loading page goes. */
    fun onLoadingComplete()

    fun isLoadingComplete(): Boolean

    fun onDestroy()

    /** The service's state: loading ([loading]) or ready. */
    fun updateServiceState(loading: Boolean)

    /** The page [path] loaded (on a [type] start, "cold_start" ...): the applet launched. */
    fun onPageLoaded(type: String, path: String)

    /** Whether the applet's load is done (its files are in and its loading page went). */
    fun isLoaded(): Boolean
}

/**
 * Moves an applet's load through its states, on the main thread: each state is entered (its
 * onStart runs) when the load reports the event that starts it, or when a step moves to it.
 */
class AppletStateManager(private val host: Host) : IFinAppletStateManager {

    private var current: BaseAppletState = FinAppletIdleState(host)
    private val names = mutableListOf(current.name)
    private var destroyed = false

    override fun getCurrentState(): AppletState = current

    override fun history(): List<String> = synchronized(names) { names.toList() }

    override fun moveTo(state: BaseAppletState) = MainHandler.runOnUiThread {
        // A failure is final: a step that answers after it doesn't move the load on.
        if (destroyed || current is FailureState) return@runOnUiThread
        logAppletStatus(host.appId, current, state)
        current.onStop()
        current = state
        synchronized(names) { names.add(state.name) }
        state.onStart()
    }

    override fun onLoadEvent(event: String) {
        val next: BaseAppletState = when (event) {
            "get_applet_info_start" -> FinAppletGetAppletInfoState(host)
            "get_framework_info_start" -> FinAppletGetFrameworkInfoState(host)
            "download_framework_start" -> FinAppletDownloadFrameworkState(host)
            "unzip_framework_start" -> FinAppletUnzipFrameworkState(host)
            "download_applet_start" -> FinAppletDownloadAppletState(host)
            "unzip_applet_start" -> FinAppletUnzipAppletState(host)
            "download_sub_package_start" -> FinAppletDownloadPackageState(host)
            "unzip_sub_package_start" -> FinAppletUnzipPackageState(host)
            "launch_applet_start" -> FinAppletHasCacheLaunchState(host)
            else -> return
        }
        moveTo(next)
    }

    override fun onFailure(error: Error, hasDownloadedApplet: Boolean) = moveTo(FinAppletFailureState(host, error))

    override fun isLaunched(): Boolean = history().contains("FinAppletSuccessState")

    private var loadingComplete = false

    override fun onLoadingComplete() = MainHandler.runOnUiThread {
        if (destroyed || loadingComplete) return@runOnUiThread
        loadingComplete = true
        host.onLoadingComplete()
    }

    override fun isLoadingComplete() = loadingComplete

    override fun isLoaded() = loadingComplete

    override fun updateServiceState(loading: Boolean) =
        moveTo(if (loading) FinAppletServiceLoadState(host) else FinAppletServiceReadyState(host))

    override fun onPageLoaded(type: String, path: String) {
        FLog.i("appletStatus", "[appId=${host.appId}] $type page loaded: $path")
        if (!isLaunched()) moveTo(FinAppletSuccessState(host))
    }

    override fun onDestroy() {
        destroyed = true
    }
}
