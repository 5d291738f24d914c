/*
 * Provides one process-wide StoreManager that hands out persistent stores for applets, servers and
 * per-user request and background-fetch data. Fixed stores are built lazily on first access. Keyed
 * stores are kept in maps, so repeated calls with the same key return the same object. The stores
 * for API data share a relative key built from a hashed API URL, the appId and a hashed user id.
 * The companion's delete functions remove directories under the storage root directly and leave
 * any cached store objects in the maps untouched.
 */
package com.syvonix.lib.applet.cache

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.ext.mapIfNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.FileUtils2

internal class StoreManager private constructor(
    private val application: Application,
    private val useCache: Boolean
) {

    companion object {
        @Volatile
        private var instance: StoreManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from both creating one. Arguments
         * only matter on the first call; later calls return the existing instance and ignore
         * useCache.
         */
        fun getInstance(application: Application, useCache: Boolean = true): StoreManager {
            val storeManager = instance
            if (null != storeManager) return storeManager
            synchronized(this) {
                val storeManager1 = instance
                if (null != storeManager1) return storeManager1
                return StoreManager(application, useCache).also { instance = it }
            }
        }

        private fun getStorePath(context: Context, appId: String): String {
            return "${StorageUtil.getRootDir(context)}/store/$appId"
        }

        fun clearStore(context: Context, appId: String, apiServer: String, userId: String) {
            // Deletes <root>/store/<appId>/<MD5 of apiServer>/<userId>/, which is one user's
            // folder for that app and server.
            val pathName = getStorePath(context, appId) + "/" + MD5Utils.getMD5String(apiServer) + "/$userId/"
            FileUtils2.deleteFile(pathName)
        }

        /** Deletes the [kind] store's data ("backgroundfetch", "requestcache") of [appId] from [apiUrl]. */
        fun removeAppletCache(context: Context, kind: String, apiUrl: String?, appId: String) {
            FileUtils2.deleteFile("${StorageUtil.getRootDir(context)}/store/$kind/${MD5Utils.getMD5String(apiUrl)}/$appId")
        }
    }

    /**
     * Memo maps for keyed stores; no entry is ever removed, so each store lives as long as this
     * manager.
     */
    private val appletStores = mutableMapOf<String, DomainCrtStore>()
    private val serverStores = mutableMapOf<String, ReportEventStore>()
    private val cacheStores = mutableMapOf<String, RequestCacheStore>()
    private val dataStores = mutableMapOf<String, BackgroundFetchStore>()

    val appletStore: AppletStore by lazy {
        AppletStore(application, useCache)
    }

    val usedAppletStore: UsedAppletStore by lazy {
        // Built with caching off, whatever useCache was.
        UsedAppletStore(application, false)
    }

    val renderingCacheStore: RenderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    val privacySettingStore: PrivacySettingStore by lazy {
        PrivacySettingStore(application)
    }

    val appletExtInfoStore: AppletExtInfoStore by lazy {
        AppletExtInfoStore(application, useCache)
    }

    fun getAppDataStore(appId: String): DomainCrtStore {
        return appletStores[appId] ?: DomainCrtStore(application, appId).also {
            appletStores[appId] = it
        }
    }

    // The scheme is stripped so that http and https URLs of one server share a store
    fun getServerStore(serverUrl: String): ReportEventStore {
        val key = serverUrl.removePrefix("https://").removePrefix("http://")
        return serverStores[key] ?: ReportEventStore(application, key).also {
            serverStores[key] = it
        }
    }

    /**
     * Synchronized on this instance, so the lookup and the insert into dataStores happen as one
     * step.
     */
    @Synchronized
    fun getDataStore(apiUrl: String, appId: String, userId: String): BackgroundFetchStore {
        val keyUserId = createDirectoryByAppInfo(apiUrl, appId, userId)
        return dataStores[keyUserId] ?: BackgroundFetchStore(
            keyUserId,
            application,
            false
        ).also {
            dataStores[keyUserId] = it
        }
    }

    fun getCacheStore(apiUrl: String, appId: String, userId: String): RequestCacheStore {
        val keyUserId = createDirectoryByAppInfo(apiUrl, appId, userId)
        return cacheStores[keyUserId] ?: RequestCacheStore(
            keyUserId,
            application,
            true
        ).also {
            cacheStores[keyUserId] = it
        }
    }

    /**
     * Only logs and builds a key; it returns <MD5 of apiUrl>/<appId>/<MD5 of userId>, where userId
     * is first passed through mapIfNotEmpty with the "defaultcache" lambda.
     */
    private fun createDirectoryByAppInfo(apiUrl: String, appId: String, userId: String): String {
        FLog.d(
            "StoreManager",
            "createDirectoryByAppInfo: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
        )
        return "${MD5Utils.getMD5String(
            apiUrl
        )}/${appId}/${MD5Utils.getMD5String(
            userId.mapIfNotEmpty
            { "defaultcache" }
        )}"
    }

}
