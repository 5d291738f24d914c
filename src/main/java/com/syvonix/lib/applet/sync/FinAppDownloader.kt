package com.syvonix.lib.applet.sync

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.net.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads a store's applet packages and framework packages to the device, and finds the applets
 * already stored there.
 */
class FinAppDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig?,
    private val storeConfig: FinStoreConfig
) {

    /** The stored applet [appId] of [appType], if one was downloaded before. */
    fun getLocalApplet(appId: String, appType: String?): FinApplet? =
        StoreManager.getInstance(application).appletStore.loadByType(appId, FinAppletType.parse(appType))

    /**
     * Downloads [applet]'s package (its url) into the store's archive; a file whose MD5 differs
     * from the applet's fileMd5 fails with 13002.
     */
    fun downloadApplet(downloadOnly: Boolean, applet: FinApplet, frameworkVersion: String, callback: FinCallback<File>) {
        val url = applet.url
        if (url.isNullOrEmpty()) {
            callback.onError(13001, "no package url for ${applet.id}")
            return
        }
        val target = File(StorageUtil.getAppArchive(application, storeConfig.storeName, applet.id), "${applet.id}-${applet.version}.zip")
        download(applet.id, url, target, applet.fileMd5, callback)
    }

    /** Downloads [info]'s framework package beside its place in the store (installing it deletes that place first). */
    fun downloadFramework(info: FrameworkInfo, callback: FinCallback<File>) {
        val url = info.url
        if (url.isNullOrEmpty()) {
            callback.onError(13006, "no framework url for ${info.version}")
            return
        }
        val file = StorageUtil.getFrameworkFile(application, storeConfig.storeName, info.version)
        download("", url, File(file.parentFile, "${file.nameWithoutExtension}-download.zip"), info.downMd5, callback)
    }

    /** Fetches the release info of [appId] and downloads its package, on this thread; null on failure. */
    fun downloadRelease(appId: String): File? {
        val reply = runCatching {
            ApiServiceFactory.getApiService().getAppletInfo(gSon.toJson(storeConfig), appId, FinAppletType.RELEASE.value, null, null).execute()
        }.getOrNull()
        val applet = reply?.takeIf { it.isSuccessful }?.body()?.data ?: return null
        var file: File? = null
        downloadApplet(true, applet, applet.frameworkVersion.orEmpty(), object : FinCallback<File> {
            override fun onSuccess(result: File?) { file = result }
            override fun onError(code: Int, message: String?) {}
            override fun onProgress(progress: Int, message: String?) {}
        })
        return file
    }

    /** Downloads [url] to [target] for the applet [appId] ("" for a framework), logging the request and its outcome. */
    private fun download(appId: String, url: String, target: File, md5: String?, callback: FinCallback<File>) {
        logDownloadRequest(appId, url)
        val fail = { code: Int, message: String ->
            logDownloadResponse(false, appId, url, target.name, message)
            callback.onError(code, message)
        }
        try {
            val request = Request.Builder().url(url).header("mop-sdk-key", storeConfig.sdkKey).build()
            ApiServiceFactory.getApiService().client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    fail(13001, "download failed (${response.code}): $url")
                    return
                }
                target.parentFile?.mkdirs()
                response.body!!.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: IOException) {
            fail(13001, e.message.orEmpty())
            return
        }
        if (!md5.isNullOrEmpty() && MD5Utils.fileMD5(target) != md5) {
            target.delete()
            fail(13002, "package md5 mismatch: $url")
            return
        }
        logDownloadResponse(true, appId, url, target.name, "")
        callback.onSuccess(target)
    }
}
