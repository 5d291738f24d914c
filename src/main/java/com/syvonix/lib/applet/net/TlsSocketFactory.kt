/*
 * Provides an SSLSocketFactory that hands every cipher-suite query and socket creation to the
 * factory of a new TLS SSLContext. Each createSocket overload forwards its arguments unchanged and
 * passes the result through wrapSocket, which is the single place where all returned sockets could
 * be adjusted.
 */
package com.syvonix.lib.applet.net

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * 委托给默认TLS上下文的SocketFactory
 */
class TlsSocketFactory : SSLSocketFactory() {

    private val delegate: SSLSocketFactory
    private val protocols = arrayOf("TLSv1.2")

    init {
        val sslContext = SSLContext.getInstance("TLS")
        // Null arguments make SSLContext.init use the installed default key managers, trust
        // managers and secure random source.
        sslContext.init(null, null, null)
        delegate = sslContext.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<out String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<out String> {
        return delegate.supportedCipherSuites
    }

    /**
     * Layers TLS over an already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return wrapSocket(delegate.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return wrapSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return wrapSocket(delegate.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort))
    }

    /**
     * Returns the delegate's socket as-is.
     */
    private fun wrapSocket(socket: Socket): Socket = socket
}
