/*
 * Network settings a host supplies for applets. The proxy selector and socket factory are required
 * and the DNS lookup is optional, while isAPIDelegated checks delegateAPIs to decide which network
 * APIs use them.
 */
package com.syvonix.lib.applet.sdk.api

import java.net.InetAddress
import java.net.ProxySelector
import javax.net.SocketFactory

abstract class IAppletNetWorkConfigHandler {

    /**
     * 委托给实现类处理的网络接口
     */
    open fun delegateAPIs(): List<NetWorkAPI> {
        return listOf(
            NetWorkAPI.Request, NetWorkAPI.UploadFile, NetWorkAPI.DownloadFile,
            NetWorkAPI.ImageLoad
        )
    }

    open fun getInetAddressFromDNS(hostname: String): List<InetAddress>? {
        return null
    }

    abstract fun getProxySelector(): ProxySelector

    abstract fun getSocketFactory(): SocketFactory?

    internal fun isAPIDelegated(api: NetWorkAPI): Boolean {
        return delegateAPIs().contains(api)
    }

}
