package com.syvonix.lib.applet.loader.stream

import java.util.concurrent.ConcurrentHashMap

/**
 * Which applets load their package as one stream file (an ftpkg, when the store gave an ftpkg
 * URL) rather than unzipped files; kept for the run of the process.
 */
object AppIdChecker {
    private val streamLoad = ConcurrentHashMap<String, Boolean>()

    @JvmStatic
    fun isStreamLoad(appId: String?): Boolean = appId != null && streamLoad[appId] == true

    @JvmStatic
    fun setStreamLoad(appId: String?, streamLoad: Boolean) {
        if (appId != null) this.streamLoad[appId] = streamLoad
    }
}
