package com.syvonix.lib.applet.tbs

/**
 * tbsCore下载信息缓存类
 */
data class TbsCoreDownloadInfoCache(
    val url: String?,
    val eTag: String?
)
