/*
 * Holds one applet's record in two directions: toFinAppInfo turns a stored or fetched record into
 * the FinAppInfo the runtime works with, and from builds a record back from a FinAppInfo and its
 * store. Neither direction copies every field, so a round trip through FinAppInfo keeps only the
 * fields that from sets.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * An applet as the applet server describes it (its info request) and as the runtime keeps it in
 * its store: the downloaded package's path and how often it was used.
 */
class FinApplet {
    /**
     * Empty rather than null, because from maps a missing appId to "".
     */
    var id: String = ""
    var codeId: String? = null
    var name: String? = null
    var icon: String? = null
    var description: String? = null
    var coreDescription: String? = null
    var appletType: String? = null
    var developer: String? = null
    var developerStatus: Int = 0
    var groupId: String? = null
    var groupName: String? = null
    var info: Map<String, Any?>? = null
    var thumbnail: String? = null
    var url: String? = null
    var version: String? = null
    var versionDescription: String? = null
    var sequence: Int = 0
    var fileMd5: String? = null
    var apiUrl: String? = null
    /**
     * Set by from to the store's storeName, the MD5 of its apiServer, which names the store's file
     * folder.
     */
    var finStoreName: String? = null
    var frameworkInfo: FrameworkInfo? = null
    var inGrayRelease: Boolean = false
    var path: String? = null
    var isNeedCrt: Boolean = false
    var packages: List<Package> = emptyList()
    var createdBy: String? = null
    var createdTime: Long = 0
    var wechatLoginInfo: WechatLoginInfo? = null
    var appTag: String? = null
    var privacySettingType: Int = 0
    var projectType: Int = 0
    var packageConfig: String? = null
    var extraData: String? = null
    var ftpkgSha256: String? = null
    var ftpkgUrl: String? = null
    var preFetchUrl: String? = null
    var backgroundFetchUrl: String? = null
    var hashcode: String? = null
    var requestType: String? = null
    /**
     * numberUsed and timeLastUsed are the usage counters; neither toFinAppInfo nor from carries
     * them, so they survive only in the stored record.
     */
    var numberUsed: Int = 0
    var timeLastUsed: Long = 0

    /**
     * Null whenever the server gave no frameworkInfo, so callers that build storage paths from it
     * must handle null.
     */
    val frameworkVersion: String?
        get() = frameworkInfo?.version

    /**
     * True only when projectType equals FinAppInfo's offline-web project type; other projects load
     * through the framework.
     */
    val isOfflineWeb: Boolean
        get() = projectType == FinAppInfo.PROJECT_TYPE_OFFLINE_WEB

    /**
     * Several fields are renamed on the way: developer becomes userId, name becomes appTitle, icon
     * becomes appAvatar, fileMd5 becomes md5, path becomes appPath and inGrayRelease becomes
     * isGrayVersion. apiUrl, finStoreName, url, isNeedCrt, hashcode and requestType are not
     * carried over.
     */
    fun toFinAppInfo(): FinAppInfo {
        val info = FinAppInfo()
        info.appId = id
        info.codeId = codeId
        info.appType = appletType
        info.appTitle = name
        info.appAvatar = icon
        info.appDescription = description
        info.coreDescription = coreDescription
        info.appThumbnail = thumbnail
        info.appVersion = version
        info.appVersionDescription = versionDescription
        info.sequence = sequence
        info.userId = developer
        info.developerStatus = developerStatus
        info.groupId = groupId
        info.groupName = groupName
        info.info = this.info
        info.md5 = fileMd5
        info.appPath = path
        info.frameworkInfo = frameworkInfo
        info.isGrayVersion = inGrayRelease
        info.packages = packages
        info.createdBy = createdBy
        info.createdTime = createdTime
        info.wechatLoginInfo = wechatLoginInfo
        info.appTag = appTag
        info.privacySettingType = privacySettingType
        info.projectType = projectType
        info.packageConfig = packageConfig
        info.extraData = extraData
        info.ftpkgSha256 = ftpkgSha256
        info.ftpkgUrl = ftpkgUrl
        info.preFetchUrl = preFetchUrl
        info.backgroundFetchUrl = backgroundFetchUrl
        return info
    }

    companion object {
        /** The stored form of an applet the runtime is told about. */
        @JvmStatic
        fun from(info: FinAppInfo, storeConfig: FinStoreConfig?): FinApplet = FinApplet().apply {
            id = info.appId.orEmpty()
            codeId = info.codeId
            name = info.appTitle
            icon = info.appAvatar
            description = info.appDescription
            appletType = info.appType
            version = info.appVersion
            sequence = info.sequence
            fileMd5 = info.md5
            path = info.appPath
            frameworkInfo = info.frameworkInfo
            packages = info.packages
            projectType = info.projectType
            ftpkgUrl = info.ftpkgUrl
            ftpkgSha256 = info.ftpkgSha256
            // Both store fields stay null when no storeConfig is given, which leaves the record
            // without a store.
            apiUrl = storeConfig?.apiServer
            finStoreName = storeConfig?.storeName
        }
    }
}
