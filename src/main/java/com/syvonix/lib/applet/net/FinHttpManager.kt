package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient

/** The runtime's shared HTTP client, for its own downloads. */
class FinHttpManager private constructor() {

    val okhttpClient: OkHttpClient by lazy { OkHttpClient() }

    companion object {
        @JvmStatic
        val instance: FinHttpManager by lazy { FinHttpManager() }
    }
}
