package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletPackageManager
import com.syvonix.lib.applet.performance.PerformanceManagerImpl
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager

/** What a running applet's parts share: its packages, its performance entries, its open time. */
class FinContext(private val host: Host) : AppletRuntime {

    val packageManager: AppletPackageManager by lazy { AppletPackageManager(host) }

    val performanceManager: IAppletPerformanceManager by lazy { PerformanceManagerImpl(host) }

    override val webViewManager: WebViewManager by lazy { WebViewManager(host) }

    override val finAppConfig get() = host.finAppConfig

    private var pageListener: AppletRuntime.AdaptiveListener? = null

    override val adaptiveListener get() = pageListener

    override fun setAdaptiveListener(listener: AppletRuntime.AdaptiveListener?) {
        pageListener = listener
        host.getPageManager()?.pages()?.filter { it.isAttachedToWindow }?.forEach { listener?.onPageAttached(it) }
    }

    var appOpenTime: Long = System.currentTimeMillis()

    var isAppLaunchDurationRecorded = false

    /** The certificates of the applet's domains, as its store's certificate group gave them. */
    var domainCrts: List<com.syvonix.lib.applet.db.entity.DomainCrt> = emptyList()
        private set

    /** Takes the applet's stored domain certificates as its own. */
    fun setDomainCrts() {
        domainCrts = com.syvonix.lib.applet.cache.StoreManager.getInstance(host.activity.application)
            .getAppDataStore(host.finAppInfo.appId).readAll().orEmpty()
    }

    val finAppInfo: FinAppInfo get() = host.finAppInfo

    val startParams: FinAppInfo.StartParams?
        get() = host.finAppInfo.startParams
}
