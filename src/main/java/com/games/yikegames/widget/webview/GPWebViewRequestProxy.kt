/*
 * Decides whether a WebView sub-resource request should be fetched through OkHttp instead of the
 * WebView's own network stack, and if so turns the OkHttp reply into a WebResourceResponse.
 * shouldInterceptRequest first runs the toProxy filter, then calls getHttpResource. Returning null
 * at any step leaves the WebView to load the resource itself. The OkHttp client and the suffix
 * list both come from WebViewInterceptRequestProxy, and the call goes through
 * FirebasePerfOkHttpClient.execute.
 */
package com.games.yikegames.widget.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import com.blankj.utilcode.util.LogUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.Request

/**
 * webview请求代理
 */
object GPWebViewRequestProxy {

    /**
     * 通过OkHttp请求资源
     */
    private fun getHttpResource(
        webResourceRequest: WebResourceRequest,
    ): WebResourceResponse? {
        return try {
            val url = webResourceRequest.url.toString()
            // The body is null because toProxy lets only GET requests through.
            val builder = Request.Builder().url(url)
                .method(webResourceRequest.method.toString(), null)
            webResourceRequest.requestHeaders?.let { headers ->
                if (headers.isNotEmpty())
                    headers.forEach { (key, value) ->
                        builder.addHeader(key, value)
                    }
            }
            val response = FirebasePerfOkHttpClient.execute(
                WebViewInterceptRequestProxy.getWebOkHttpClient()
                    .newCall(builder.build())
            )
            val code = response.code
            // Only a 200 reply with a body is returned. Any other code falls through to null, so
            // the WebView fetches the resource on its own.
            if (code == 200) {
                val responseBody = response.body
                if (responseBody != null) {
                    val contentType =
                        response.header("content-type", responseBody.contentType()?.type)
                    val contentEncoding = responseBody.contentType()?.charset()?.name() ?: "utf-8"
                    val headers = mutableMapOf<String, String>()
                    // Header names repeated in the reply collapse to one entry, and the last value
                    // wins.
                    for ((key, value) in response.headers) {
                        headers.put(key, value)
                    }
                    val reasonPhase = response.message.ifBlank { "OK" }
                    return WebResourceResponse(
                        contentType,
                        contentEncoding,
                        responseBody.byteStream(),
                    ).apply {
                        responseHeaders = headers
                        setStatusCodeAndReasonPhrase(code, reasonPhase)
                    }
                }
            }
            // Closes the reply only on the paths that do not hand its stream to the WebView.
            response.close()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun toProxy(webResourceRequest: WebResourceRequest?): Boolean {
        if (webResourceRequest == null) return false
        if (webResourceRequest.isForMainFrame) return false
        val url = webResourceRequest.url ?: return false
        if (!webResourceRequest.method.equals("GET", true)) return false
        if (url.scheme != "https" && url.scheme != "http") return false
        val urlString = url.toString()
        //检查路径是否以缓存文件后缀结尾
        for (i in 0 until WebViewInterceptRequestProxy.getCacheFileSuffix().size) {
            if (url.path?.endsWith(WebViewInterceptRequestProxy.getCacheFileSuffix().get(i),
                    ignoreCase = true) == true) {
                LogUtils.d("toProxy", urlString, true)

                return true
            }
        }
        return false
    }

    /**
     * 根据路径重定向响应
     */
    fun shouldInterceptRequest(
        webResourceRequest: WebResourceRequest?,
    ): WebResourceResponse? {
        if (toProxy(webResourceRequest)) {
            // toProxy returns true only for a non-null request.
            return getHttpResource(webResourceRequest!!)
        }
        return null
    }

}
