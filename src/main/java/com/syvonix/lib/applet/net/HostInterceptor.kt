package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.main.host.Host
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The applet's own requests name it: each goes out with a Referer of the applet's id and version
 * (under its store's server), unless the applet set one.
 */
class HostInterceptor(private val host: Host) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Referer") != null) return chain.proceed(request)
        val info = host.finAppInfo
        val referer = "${info.finStoreConfig.apiServer.trimEnd('/')}/${info.appId}/${info.appVersion.orEmpty()}/page-frame.html"
        return chain.proceed(request.newBuilder().header("Referer", referer).build())
    }
}
