package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import androidx.annotation.StringRes
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.sync.FrameworkLoader
import com.syvonix.lib.applet.utils.MainHandler

/**
 * One applet store: its server's config, its licence, and the start of an applet from it once
 * the SDK's checks passed.
 */
class FinStore(
    private val application: Application,
    val finAppConfig: FinAppConfig?,
    val finStoreConfig: FinStoreConfig
) {

    val licenseConfigManager: LicenseConfigManager by lazy { LicenseConfigManager(application, finStoreConfig) }

    /**
     * The step after the SDK's checks: an applet named by [codeId] (its id, or the code of a
     * trial/development build) of [appType] starts; a blank id fails with [invalidIdRes] (code
     * 11000), else [callback] gets the id and opens the applet.
     */
    fun startApplet(
        context: Context,
        appId: String?,
        codeId: String?,
        sequence: Int,
        appType: String?,
        @StringRes invalidIdRes: Int,
        callback: FinCallback<String>
    ) {
        if (codeId.isNullOrBlank()) {
            callback.onError(11000, context.getLocalResString(invalidIdRes).replaceAppletText(finAppConfig?.appletText))
            return
        }
        callback.onSuccess(codeId)
    }

    /** Installs the framework package at [libraryPath] (offline library) before a start. */
    fun preloadOfflineLibrary(context: Context, apiServer: String, libraryPath: String, callback: FinCallback<FrameworkInfo>) {
        com.syvonix.lib.applet.modules.log.logOfflinePackage("[apiServer=$apiServer] preload offline library: $libraryPath")
        FrameworkLoader.loadFramework(context, libraryPath, callback, finStoreConfig)
    }

    /** Asks the server for its current framework and keeps the answer for the next starts. */
    @Deprecated("")
    fun checkForUpdates() {
        Thread {
            runCatching {
                val result = ApiServiceFactory.getApiService().getFrameworkInfo(gSon.toJson(finStoreConfig), null).execute()
                result.body()?.data?.let { com.syvonix.lib.applet.framework.FrameworkManager.saveFrameworkInfo(application, finStoreConfig.storeName, it) }
            }
        }.start()
    }

    /** Downloads release builds of [appIds] ahead of their start; each id's outcome is reported. */
    fun downloadApplets(context: Context, appIds: List<String>, batch: Boolean, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        Thread {
            val downloader = FinAppDownloader(application, finAppConfig, finStoreConfig)
            val results = appIds.map { id -> AppletDownLoadInfo(id, downloader.downloadRelease(id) != null, false) }
            MainHandler.runOnUiThread { callback.onSuccess(results) }
        }.start()
    }
}
