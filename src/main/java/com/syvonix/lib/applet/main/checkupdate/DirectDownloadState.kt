/*
 * Launches an applet from data that finAppInfo already holds, with no info request. It builds the
 * applet object from finAppInfo, gets the framework (a "0.0.0" placeholder for offline web,
 * otherwise from downloader's onConfig), then loads the whole package or launches directly when
 * subpackages exist. Both branches save finAppInfo with flag true, and all errors go to
 * onLoadError.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppContext
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

/**
 * 直接下载，[prepareApplet]不请求接口，直接由[finAppInfo]生成applet对象
 */
internal class FinAppletDirectDownloadState(host: Host, appContext: AppContext) : CheckUpdateBase(host, appContext) {

    override fun onStart() {
        super.onStart()
        prepareApplet()
    }

    private fun prepareApplet() {
        // Same guard as the crypt path: error 10001 with an empty title and the localized message.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val errorMsg = activity.getString(R.string.fin_applet_network_cannot_connect)
            reportError(10001, "", StringUtils.replaceAppletName(errorMsg, finAppConfig.appletText))
            return
        }

        // All launch data comes from finAppInfo as given, so any stale field there goes straight
        // into the download.
        val appletInfo = finAppInfo.toFinApplet()

        val isWeb = finAppInfo.isOfflineWeb
        if (isWeb) {
            // 离线web直接下载应用包
            downloadPackage(appletInfo, null)
        } else {
            downloader.download(appletInfo, host, crtRequired = true, onConfig = {
                downloadPackage(appletInfo, it)
            }, onError = { errorMsg, errorCode -> onLoadError(errorCode, errorMsg, errorMsg) })
        }
    }

    private fun downloadPackage(appletInfo: FinApplet, frameworkInfo: FrameworkInfo?) {
        finAppInfo.frameworkInfo = if (finAppInfo.isOfflineWeb) {
            FrameworkInfo(version = "0.0.0")
        } else {
            frameworkInfo
        }

        appletInfo.frameworkInfo = finAppInfo.frameworkInfo

        val packages = finAppInfo.packages
        // 没有分包时下载整个小程序包
        if (packages.isNullOrEmpty()) {
            appContext.reportEvent("download_applet_start", true)
            // The version comes from the argument, so for offline web, where the argument is null,
            // "" is passed even though finAppInfo.frameworkInfo holds "0.0.0".
            packageLoader.load(
                false, appletInfo, StringUtils.nullToEmpty(frameworkInfo?.version),
                object : FinSimpleCallback<File>() {
                override fun onSuccess(data: File) {
                    appContext.reportEvent(
                        "download_applet_done", true, mapOf("packageSize" to data.length())
                    )
                    appletInfo.path = data.absolutePath
                    bindApplet(appletInfo)
                    finAppInfo.appPath = appletInfo.path
                    saveAppInfo(finAppInfo, true)
                    prepareLaunch(finAppInfo)
                    launchApplet(appletInfo)
                }

                override fun onError(code: Int, msg: String?) {
                    onLoadError(code, StringUtils.nullToEmpty(msg), StringUtils.nullToEmpty(msg))
                }
            })
        } else {
            // Saving comes before copying and launching, so the subpackage branch also stores
            // finAppInfo.
            saveAppInfo(finAppInfo, true)
            copyAppletInfo(finAppInfo, appletInfo)
            launchApplet(appletInfo)
        }
    }

    companion object
}
