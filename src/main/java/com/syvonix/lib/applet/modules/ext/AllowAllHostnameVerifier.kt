/*
 * Supplies a HostnameVerifier whose verify returns true for every hostname and session, null ones
 * included.
 */
package com.syvonix.lib.applet.modules.ext

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * 不验证主机名: [java.security.cert.CertificateException]
 */
internal object AllowAllHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean = true
}
