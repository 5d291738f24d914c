package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

object RefererUtils {

    /** The Referer the applet's requests carry: its page frame under its store's server, by id and version. */
    @JvmStatic
    fun getReferer(info: FinAppInfo): String =
        "${info.finStoreConfig.apiServer.trimEnd('/')}/${info.appId}/${info.appVersion.orEmpty()}/page-frame.html"
}
