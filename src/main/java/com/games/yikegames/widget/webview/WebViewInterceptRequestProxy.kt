package com.games.yikegames.widget.webview

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The OkHttp client (with a disk cache) that GPWebViewRequestProxy fetches a page's static files
 * through, and the file endings it proxies.
 */
object WebViewInterceptRequestProxy {
    private val cacheFileSuffix = listOf(
        ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".webp", ".svg", ".ico",
        ".woff", ".woff2", ".ttf", ".otf", ".mp3", ".ogg", ".wav", ".wasm", ".unityweb", ".data"
    )

    private lateinit var client: OkHttpClient

    fun init(context: Context) {
        client = OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, "WebViewCache"), 200L * 1024 * 1024))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    fun getWebOkHttpClient(): OkHttpClient = client

    fun getCacheFileSuffix(): List<String> = cacheFileSuffix
}
