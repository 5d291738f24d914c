package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.Application
import com.syvonix.lib.applet.adaptive.AdaptiveManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet process's view of the SDK: the set-up its applet was started with (from the start's
 * intent), and its running applet screens.
 */
object FinAppEnv {

    @Volatile
    private var config: FinAppConfig? = null

    var application: Application? = null
        private set

    /** The set-up of the applet process, or the host app's own outside it. */
    val finAppConfig: FinAppConfig
        get() = config ?: FinAppClient.finAppConfig ?: error("the applet SDK has no set-up in this process")

    /** True once an applet screen took its set-up in this process. */
    fun isAppletProcess(): Boolean = config != null

    internal fun init(application: Application, config: FinAppConfig) {
        // The applet screens take their device's adaptive (once for the process's application).
        if (this.application !== application) AdaptiveManager.register(application)
        this.application = application
        this.config = config
    }

    /** The running applet's shared context (its screen's, the last opened), null when none runs here. */
    val finContext: FinContext? get() = FinAppHomeActivity.alive().lastOrNull()?.let { runCatching { it.host.getFinContext() }.getOrNull() }

    fun getAppletActivity(appId: String): Activity? =
        FinAppHomeActivity.alive().lastOrNull { it.appId == appId }
}
