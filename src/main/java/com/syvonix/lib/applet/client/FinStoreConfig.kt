package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.utils.MD5Utils

/**
 * One applet store: the server applets are fetched from, and the key and secret the app is
 * registered there with. Its files are kept under storeName, the MD5 of the server's address.
 */
class FinStoreConfig @JvmOverloads constructor(
    val sdkKey: String,
    val sdkSecret: String,
    val apiServer: String,
    val apmServer: String,
    val apiPrefix: String,
    val fingerprint: String,
    val cryptType: String,
    val encryptUserId: Boolean = false
) {

    val storeName: String
        get() = MD5Utils.getMD5String(apiServer)

    /** The stores of applets started from local files, which no server serves. */
    val isOffline: Boolean
        get() = apiServer == LOCAL_FIN_STORE_NAME || apiServer == "localAssetsApplets"

    companion object {
        const val LOCAL_FIN_STORE_NAME = "localApplets"

        @JvmField
        val LOCAL_FIN_STORE_NAME_MD5: String = MD5Utils.getMD5String(LOCAL_FIN_STORE_NAME)
    }
}
