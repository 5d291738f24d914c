/*
 * Holds one background-fetch result with its type, payload, token and timestamp; the companion
 * names the fetch types and hashes a type into a record id.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

/**
 * timeStamp defaults to the moment of construction, and fetchType defaults to the same text as
 * TOKEN.
 */
data class BackgroundFetchData(
    val fetchType: String? = "token",
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {

    companion object {
        const val PRE = "pre"
        const val TOKEN = "token"
        const val PERIODIC = "periodic"

        fun createId(fetchType: String?): String = MD5Utils.getMD5String(fetchType)
    }

}
