/*
 * Starts an applet from encrypted launch data. It first requests the applet's details with the
 * crypt info and copies the response into finAppInfo. It then gets the framework: offline web
 * applets get a fixed placeholder, and all others go through downloader, whose onConfig callback
 * carries on. applyFrameworkAndDownload then either loads the whole package and launches from the
 * resulting file, or, when subpackages exist, launches straight away. Every failure ends in
 * reportError or onLoadError rather than an exception.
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
 * 使用加密信息请求小程序信息，再下载并启动小程序
 */
internal class FinAppletCryptDownloadState(host: Host, appContext: AppContext) : CheckUpdateBase(host, appContext) {

    /**
     * The base class's onStart runs before any network check or request is made.
     */
    override fun onStart() {
        super.onStart()
        prepareApplet()
    }

    private fun prepareApplet() {
        // With no network the state stops here, reporting code 10001 with an empty title and the
        // localized message with the configured applet text put in.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val errorMsg = activity.getString(R.string.fin_applet_network_cannot_connect)
            reportError(10001, "", StringUtils.replaceAppletName(errorMsg, finAppConfig.appletText))
            return
        }
        // Null ids become empty strings, so the blank check in the success callback works on the
        // original appId.
        val appId = finAppInfo.appId ?: ""
        val codeId = finAppInfo.codeId ?: ""
        var resolvedAppId = StringUtils.defaultIfEmpty(appId, codeId)
        finAppInfo.appId = resolvedAppId
        val appType = finAppInfo.appType ?: ""
        val cryptInfo = finAppInfo.cryptInfo ?: ""

        appContext.reportEvent("get_applet_info_start", true)
        // The request is keyed by codeId, sequence, appType and cryptInfo, with no appId. Failures
        // map the error to a localized code, title and message for reportError.
        appsRequester.requestApplet(
            launchOptions.isComponent, finAppInfo._componentAllowLoadApplet, codeId, finAppInfo.sequence, appType, cryptInfo,null, { bundle ->
            appContext.reportEvent("get_applet_info_done", true)

            // When the response has no id, the locally resolved id is kept, so later steps and the
            // cache see an id whenever one was known.
            if (bundle.id.isNullOrBlank()) {
                bundle.id = resolvedAppId
            }
            // From here finAppInfo is overwritten field by field with server values, so anything
            // the caller set before for these fields is lost.
            val appletInfo = bundle
            resolvedAppId = appletInfo.id
            finAppInfo.appId = resolvedAppId
            finAppInfo.codeId = StringUtils.defaultIfEmpty(appletInfo.codeId, codeId)
            finAppInfo.userId = appletInfo.developer
            finAppInfo.developerStatus = appletInfo.developerStatus
            finAppInfo.appAvatar = appletInfo.icon
            finAppInfo.appDescription = appletInfo.description
            finAppInfo.coreDescription = appletInfo.coreDescription
            finAppInfo.appTitle = appletInfo.name
            finAppInfo.appThumbnail = appletInfo.thumbnail
            finAppInfo.appVersion = appletInfo.version
            finAppInfo.appVersionDescription = appletInfo.versionDescription
            finAppInfo.sequence = appletInfo.sequence
            finAppInfo.grayVersion = appletInfo.inGrayRelease
            finAppInfo.groupId = appletInfo.groupId
            finAppInfo.groupName = appletInfo.groupName
            finAppInfo.info = appletInfo.info
            finAppInfo.createdBy = appletInfo.createdBy
            finAppInfo.createdTime = appletInfo.createdTime
            finAppInfo.md5 = appletInfo.fileMd5
            finAppInfo.packages = appletInfo.packages
            finAppInfo.wechatLoginInfo = appletInfo.wechatLoginInfo
            finAppInfo.appTag = appletInfo.appTag
            finAppInfo.privacySettingType = appletInfo.privacySettingType
            finAppInfo.projectType = appletInfo.projectType
            finAppInfo.packageConfig = appletInfo.packageConfig

            finAppInfo.ftpkgUrl = appletInfo.ftpkgUrl
            finAppInfo.ftpkgSha256 = appletInfo.ftpkgSha256

            // 预取 接口
            finAppInfo.preFetchUrl = appletInfo.preFetchUrl
            finAppInfo.backgroundFetchUrl = appletInfo.backgroundFetchUrl

            // 小程序使用加密信息启动，初次请求时appId为空，需要缓存返回的appId
            if (appId.isBlank()) {
                cacheAppId(codeId, resolvedAppId)
            }

            // This save runs with flag true. The one after a whole-package load runs with false.
            saveAppInfo(finAppInfo, true)

            // Offline web applets skip downloader and go straight on with a null framework
            // argument.
            val isWeb = finAppInfo.isOfflineWeb
            if (isWeb) {
                applyFrameworkAndDownload(appletInfo, null)
            } else {
                // Framework info is only available in onConfig, so the package step is chained
                // there. Errors pass the same text as both title and message.
                downloader.download(appletInfo, host, crtRequired = true, onConfig = {
                    applyFrameworkAndDownload(appletInfo, it)
                }, onError = { errorMsg, errorCode -> reportError(errorCode, errorMsg, errorMsg) })

                // The group load starts right after the download call returns, not from its
                // callbacks. isNeedCrt picks which loader runs.
                if (appletInfo.isNeedCrt) {
                    loadCrtGroup(appletInfo.groupId)
                } else {
                    loadGroup(appletInfo.groupId)
                }
            }
        }, { error ->
            reportError(error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity))
        })
    }

    /**
     * Both the no-network-framework path and the downloader callback end here, so this is the
     * single place that sets frameworkInfo before loading.
     */
    private fun applyFrameworkAndDownload(appletInfo: FinApplet, frameworkInfo: FrameworkInfo?) {
        // Offline web always gets version "0.0.0" and ignores the argument. Other applets take
        // what downloader passed.
        finAppInfo.frameworkInfo = if (finAppInfo.isOfflineWeb) {
            FrameworkInfo(version = "0.0.0")
        } else {
            frameworkInfo
        }

        // The applet object gets the same frameworkInfo reference that finAppInfo holds.
        appletInfo.frameworkInfo = finAppInfo.frameworkInfo

        val packages = finAppInfo.packages
        // 没有分包时下载整个小程序包
        if (packages.isNullOrEmpty()) {

            appContext.reportEvent("download_applet_start", true)

            // The version passed to the loader comes from finAppInfo.frameworkVersion, not from
            // the frameworkInfo argument.
            val isFtFrameworkIfNeed = finAppInfo.frameworkVersion
            packageLoader.load(
                false, appletInfo, isFtFrameworkIfNeed,
                object : FinSimpleCallback<File>() {
                    override fun onSuccess(data: File) {
                        appContext.reportEvent(
                            "download_applet_done", true, mapOf("packageSize" to data.length())
                        )
                        // The path must be set before bindApplet and before it is copied into
                        // finAppPath, so both see the downloaded file.
                        appletInfo.path = data.absolutePath
                        bindApplet(appletInfo)
                        finAppInfo.appPath = appletInfo.path

                        saveAppInfo(finAppInfo, false)
                        prepareLaunch(finAppInfo)
                        launchApplet(appletInfo)
                    }

                    override fun onError(code: Int, msg: String?) {
                        // A null message becomes an empty string for both title and message.
                        onLoadError(code, msg ?: "", msg ?: "")
                    }
                })
        } else {
            // With subpackages no package is loaded here. The applet info is copied and the launch
            // goes ahead directly.
            copyAppletInfo(finAppInfo, appletInfo)
            launchApplet(appletInfo)
        }
    }

    companion object
}
