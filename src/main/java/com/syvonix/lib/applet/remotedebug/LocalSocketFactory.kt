/*
 * Lets OkHttp reach a device-local socket by name. createUrl puts the socket name where the host
 * goes. lookup answers any host with a loopback address that still carries that name. OkHttp then
 * connects the adapter socket from createSocket() to that address, and connect reads its host
 * string back as the local socket name. The ports and loopback bytes are carried along but never
 * dialled.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import okhttp3.HttpUrl
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Carries OkHttp's connections to this device's local (abstract-namespace) sockets: a URL made by
 * [createUrl] names the socket as its host, the host resolves to itself, and the socket made
 * connects to the local socket of that name.
 */
class LocalSocketFactory : SocketFactory(), Dns {

    /** http://[socketName]/[path][/[segment]/[id]] */
    fun createUrl(socketName: String, path: String, segment: String?, id: String?): HttpUrl =
        HttpUrl.Builder().scheme("http").host(socketName).addPathSegment(path).apply {
            if (segment != null) addPathSegment(segment)
            if (id != null) addPathSegment(id)
        }.build()

    /**
     * getByAddress stores hostname in the returned address without any DNS query. The
     * InetSocketAddress that OkHttp builds from it therefore reports that name as its host string
     * when connect reads it.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))

    /**
     * An unconnected adapter that OkHttp connects itself through connect(endpoint, timeout).
     */
    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket = LocalSocketAdapter().also { it.connect(InetSocketAddress.createUnresolved(host, port)) }

    /**
     * The local binding address and port have no counterpart on a local socket, so they are
     * dropped.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostName, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket = createSocket(address.hostName, port)

    /** A socket over the local socket that its address's host names. */
    private class LocalSocketAdapter : Socket() {
        private val local = LocalSocket()
        private var closed = false

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            // Port and timeout are not used. The host string becomes the socket name, and the
            // one-argument LocalSocketAddress constructor puts it in the abstract namespace.
            local.connect(LocalSocketAddress((endpoint as InetSocketAddress).hostString))
        }

        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)
        override fun getInputStream(): InputStream = local.inputStream
        override fun getOutputStream(): OutputStream = local.outputStream
        override fun isConnected(): Boolean = local.isConnected
        // Reports the adapter's own flag, set in close, because close is overridden and the base
        // Socket's close is never called.
        override fun isClosed(): Boolean = closed
        override fun isInputShutdown(): Boolean = local.isInputShutdown
        override fun isOutputShutdown(): Boolean = local.isOutputShutdown
        override fun shutdownInput() = local.shutdownInput()
        override fun shutdownOutput() = local.shutdownOutput()
        override fun setSoTimeout(timeout: Int) { local.soTimeout = timeout }
        override fun getSoTimeout(): Int = local.soTimeout
        override fun close() {
            closed = true
            local.close()
        }
    }
}
