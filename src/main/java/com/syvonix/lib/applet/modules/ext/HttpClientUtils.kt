/*
 * Extends OkHttp builders for applet network calls with optional logging, a cookie jar per applet
 * and the common mop-* request headers. Cookie jars are cached in cookieJarMap by appId, so every
 * client built for the same applet shares one jar and its cookies.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.cookiejar.AppletCookieJar
import com.syvonix.lib.applet.net.cookiejar.PersistentCookieJar
import com.syvonix.lib.applet.cookie.store.MemoryCookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookiePersistence
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.utils.AppVersionUtils

/**
 * Created lazily and never cleared here; entries are added only through getCookieJar.
 */
val cookieJarMap: MutableMap<String, AppletCookieJar> by lazy {
    mutableMapOf<String, AppletCookieJar>()
}

@JvmOverloads
fun OkHttpClient.Builder.applyLogging(
    debug: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY
) = this.apply {
    if (debug) {
        // 添加日志拦截器
        addInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
}

@Synchronized
private fun getCookieJar(context: Context, appId: String): AppletCookieJar {
    var cookieJar = cookieJarMap[appId]
    if (cookieJar == null) {
        cookieJar = PersistentCookieJar(
            appId,
            MemoryCookieStore(),
            CookiePersistence(context)
        )
        cookieJarMap[appId] = cookieJar
    }
    return cookieJar
}

fun OkHttpClient.Builder.setCookieJar(context: Context, appId: String) = this.apply {
    FLog.i("OkHttp", "setCookieJar appId:$appId")
    cookieJar(getCookieJar(context, appId))
}

fun Request.Builder.addHeaderIfValid(name: String, value: String?): Request.Builder {
    return if (value.isNullOrBlank()) this
    else addHeader(name, value)
}

fun Request.Builder.addCommonHeaders(
    sdkKey: String? = null,
    fingerprint: String? = null,
    encryptionType: String? = null
) = addHeader("mop-sdk-key", sdkKey.nullToEmpty())
    .addHeader("mop-sdk-version", "android_2.45.53")
    .addHeader("mop-encryption-type", encryptionType ?: "MD5")
    .addHeader("Connection", "close")
    .addHeaderIfValid("mop-sdk-fingerprint", fingerprint)
    .apply {
        // The app version header is added only when the version is non-empty, and addHeaderIfValid
        // also skips a blank value.
        if (AppVersionUtils.getAppVersion().isNotEmpty()) {
            addHeaderIfValid("mop-app-version", AppVersionUtils.getAppVersion())
        }
    }
