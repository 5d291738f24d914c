/*
 * Holds one cached request response with its creation time, max age and rule id; createId turns a
 * cacheId into its MD5 hash followed by ".cache".
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

data class RequestCache(
    val cacheId: String?,
    val createTime: Long,
    val maxAge: Long,
    val data: String?,
    val ruleId: String?
) {

    companion object {
        fun createId(
            cacheId: String?
        ) = "${MD5Utils.getMD5String(cacheId)}.cache"
    }
}
