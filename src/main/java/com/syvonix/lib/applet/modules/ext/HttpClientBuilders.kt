/*
 * Extensions on OkHttp's client builder that each return the same builder for chaining:
 * passThrough changes nothing, and trustAllCertificates installs a trust manager whose checks
 * return without throwing for every chain, plus AllowAllHostnameVerifier.
 */
package com.syvonix.lib.applet.modules.ext

import okhttp3.OkHttpClient
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

fun OkHttpClient.Builder.passThrough(): OkHttpClient.Builder = this

/**
 * 跳过 SSL 自签: [javax.net.ssl.SSLPeerUnverifiedException]
 */
fun OkHttpClient.Builder.trustAllCertificates() = this.apply {
    val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(
            certificates: Array<X509Certificate>,
            authType: String
        ) {
        }

        override fun checkServerTrusted(
            certificates: Array<X509Certificate>,
            authType: String
        ) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            arrayOf()
    }
    // A GeneralSecurityException from creating or initialising the context is rethrown unchecked,
    // so the call fails before any socket factory is set on the builder.
    val sslSocketFactory = try {
        val context = SSLContext.getInstance("SSL").apply {
            init(null, arrayOf(trustManager), null)
        }
        context.socketFactory
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }
    sslSocketFactory(sslSocketFactory, trustManager)
    hostnameVerifier(AllowAllHostnameVerifier)
}
