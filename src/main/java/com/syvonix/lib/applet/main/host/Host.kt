package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.main.state.IFinAppletStateManager
import com.syvonix.lib.applet.model.Error

/**
 * An applet's host in the applet process: its screen, its info and set-up, its load's state
 * manager and event record. The names callers use for one thing (appConfig / getAppConfig(), ...)
 * lead to the one member HostBase declares.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isTrialMode: Boolean,
    isPreload: Boolean,
    pagePaths: List<String>,
    error: Error
) : HostBase(activity, finAppInfo, isTrialMode, isPreload, pagePaths, error) {

    @get:JvmName("appConfigValue")
    val appConfig: AppConfig get() = getAppConfig()

    @get:JvmName("finAppConfigValue")
    val finAppConfig: FinAppConfig get() = getFinAppConfig()

    @get:JvmName("appIdValue")
    val appId: String get() = getAppId()

    @get:JvmName("isComponentValue")
    val isComponent: Boolean get() = isComponent()

    @get:JvmName("isTrialModeValue")
    val isTrialMode: Boolean get() = isTrialMode()

    val stateManager: IFinAppletStateManager by lazy { AppletStateManager(this) }

    val appContext: AppContext by lazy { AppContext(this) }

    /** What the applet's parts share (its packages, performance entries). */
    val context: com.syvonix.lib.applet.main.FinContext get() = getFinContext()

    /** A native game's runtime, for a game of that type. */
    val finGameManager: com.syvonix.lib.applet.fingame.FinGameManager? by lazy {
        if (finAppInfo.isNativeGameType) com.syvonix.lib.applet.fingame.FinGameManager(this) else null
    }

    /** The service side other bridges than the service's web view call (a native game's runtime). */
    val serviceManager by lazy { com.syvonix.lib.applet.service.ServiceManager(this) }

    private val runtimeState = RuntimeState()

    fun runtimeState(): RuntimeState = runtimeState

    /** While kept alive, the applet's screen stays open in the background after it closes. */
    var keepAlive = false
        private set

    fun getFinStoreConfig(): FinStoreConfig = finAppInfo.finStoreConfig

    /** The store's config as JSON, as requests to the store take it. */
    fun getFinstoreConfig(): String = com.syvonix.lib.applet.modules.common.gSon.toJson(getFinStoreConfig())

    /** Takes [info] as the running applet's (after its store sent newer info); [restart] opens it anew. */
    open fun updateAppInfo(info: FinAppInfo, restart: Boolean) {
        finAppInfo = info
    }

    fun removeKeepAlive(remove: Boolean) {
        keepAlive = !remove
    }

    abstract fun rootLayout(): ViewGroup

    /** Shows one of the screen's own pages (ErrorPage, LoadingPage2, ...) over the applet. */
    abstract fun showPage(page: com.syvonix.lib.applet.main.state.HostedPage)

    /** The load failed: the error page shows [error]. */
    abstract fun showError(error: Error)

    /** The applet's package and framework are on the device: the applet launches from them. */
    abstract fun onAppletReady(applet: FinApplet?)
}
