package com.syvonix.lib.applet.utils

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.host.Host

/** The runtime's own files that a web view names as finfile:/<path> (one slash: its assets, such as fin-script/). */
object FinFileResourceUtil {

    @JvmStatic
    fun getFinFileResource(host: Host, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith("finfile:/") || url.startsWith("finfile://")) return null
        val path = url.removePrefix("finfile:/").substringBefore('?')
        val stream = runCatching { host.activity.assets.open(path) }.getOrNull() ?: return null
        return WebResourceResponse(FileUtils2.getMimeType(path), "UTF-8", stream)
    }
}
