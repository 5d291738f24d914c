package com.syvonix.lib.applet.media.cache.proxy

import android.content.Context
import java.io.File

/**
 * The players' media cache: an http(s) source already saved in the app's media cache directory
 * plays from there; any other plays from its own address.
 */
class MediaProxyManager private constructor(context: Context) {

    private val cacheDir = File(context.cacheDir, "fin_media_cache")

    fun getProxyUrl(url: String): String {
        val cached = File(cacheDir, Integer.toHexString(url.hashCode()))
        return if (cached.isFile && cached.length() > 0) cached.toURI().toString() else url
    }

    companion object {
        @Volatile
        private var instance: MediaProxyManager? = null

        @JvmStatic
        fun getInstance(context: Context): MediaProxyManager =
            instance ?: synchronized(this) { instance ?: MediaProxyManager(context.applicationContext).also { instance = it } }
    }
}
