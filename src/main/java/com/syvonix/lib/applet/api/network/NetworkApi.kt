/*
 * Serves the applet's request, downloadFile and uploadFile calls over one lazily built
 * OkHttpClient. invoke checks the url and builds the request with its headers, and each event then
 * adds its method or body. It passes the builder to enqueue together with a function that turns
 * the response into the JSON answer. enqueue runs the call asynchronously: a network failure, or
 * an IOException while reading the response, answers fail, and otherwise the function's result
 * answers success, on OkHttp's callback thread.
 */
package com.syvonix.lib.applet.api.network

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.setCookieJar
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.net.HostInterceptor
import com.syvonix.lib.applet.utils.JsonUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The applet's network APIs: request (its answer's status, headers and body, as text or base64
 * for an "arraybuffer"), downloadFile (into a temp file, finfile://tmp_…) and uploadFile (a file of
 * the applet's, as a multipart form with its formData). Each answers once the server did.
 */
class NetworkApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Built on first use with 60-second connect and read timeouts, the HostInterceptor and a
     * cookie jar for this applet's appId.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(HostInterceptor(host))
            .setCookieJar(host.activity, host.appId)
            .apply { if (host.finAppConfig.isIgnoreWebviewCertAuth) trustAllCertificates() }
            .build()
    }

    override fun apis(): Array<String> = arrayOf("request", "downloadFile", "uploadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        if (url.isEmpty()) return callback.onFail(apiFail(event, "url is empty"))
        // Request.Builder.url throws IllegalArgumentException for a url it cannot parse, and so
        // does toHeaders for header names or values OkHttp rejects; either way the call answers
        // fail with that message.
        val builder = try {
            Request.Builder().url(url).headers(JsonUtils.jsonToMap(param.optJSONObject("header") ?: JSONObject()).toHeaders())
        } catch (e: IllegalArgumentException) {
            return callback.onFail(apiFail(event, e.message.orEmpty()))
        }
        when (event) {
            "request" -> {
                // The method defaults to GET and is upper-cased, so "post" is sent as POST.
                val method = param.optString("method", "GET").uppercase()
                // The body's media type is the caller's Content-Type header, read back from a
                // built request, or application/json when there is none.
                val type = builder.build().header("Content-Type") ?: "application/json"
                // GET and HEAD carry no body. Other methods send data by toString, so an object
                // goes as JSON text and a missing data as an empty body.
                val body = if (method == "GET" || method == "HEAD") null else param.opt("data")?.toString().orEmpty().toRequestBody(type.toMediaTypeOrNull())
                // builder.method throws for a method OkHttp rejects, e.g. an empty string, which
                // optString returns when "method" is present but empty.
                try {
                    builder.method(method, body)
                } catch (e: IllegalArgumentException) {
                    return callback.onFail(apiFail(event, e.message.orEmpty()))
                }
                // The answer carries the status, every response header and the body: Base64
                // without line breaks when responseType is arraybuffer, else text.
                enqueue(event, builder, callback) { response ->
                    val body = response.body!!.bytes()
                    JSONObject().put("statusCode", response.code).put("header", headers(response))
                        .put("data", if (param.optString("responseType") == "arraybuffer") Base64.encodeToString(body, Base64.NO_WRAP) else String(body))
                }
            }
            "downloadFile" -> enqueue(event, builder, callback) { response ->
                val path = param.optString("filePath").ifEmpty { "finfile://tmp_${System.currentTimeMillis()}_${url.substringAfterLast('/').substringBefore('?')}" }
                val file = File(host.appConfig.getFinFileAbsolutePath(host.activity, path))
                // Missing parent folders are created. The body is written whatever the status
                // code.
                file.parentFile?.mkdirs()
                // use closes both streams when copying ends or fails; an IOException while copying
                // answers fail through enqueue.
                response.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // The key follows the caller: filePath when that key was given, else tempFilePath,
                // each holding the finfile path. A filePath given as "" still uses the key
                // filePath while the value is the generated temp path.
                JSONObject().put("statusCode", response.code).put(if (param.has("filePath")) "filePath" else "tempFilePath", path)
            }
            "uploadFile" -> {
                val file = File(host.appConfig.getFinFileAbsolutePath(host.activity, param.optString("filePath")))
                // A missing file or a folder answers fail, naming the filePath.
                if (!file.isFile) return callback.onFail(apiFail(event, "file ${param.optString("filePath")} not found"))
                val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                // Each formData entry becomes a text part, its value by toString, placed ahead of
                // the file part.
                param.optJSONObject("formData")?.let { data -> data.keys().forEach { form.addFormDataPart(it, data.opt(it).toString()) } }
                // The file part takes the name param (default "file"), the file's own name and a
                // generic binary type.
                form.addFormDataPart(param.optString("name", "file"), file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
                // post replaces the builder's method; the answer holds the status and the body as
                // text.
                enqueue(event, builder.post(form.build()), callback) { response ->
                    JSONObject().put("statusCode", response.code).put("data", response.body!!.string())
                }
            }
        }
    }

    /**
     * Headers go into a JSONObject by name; for a repeated name only its last value stays, since
     * put replaces.
     */
    private fun headers(response: Response) = JSONObject().apply { response.headers.forEach { put(it.first, it.second) } }

    private fun enqueue(event: String, builder: Request.Builder, callback: ICallback, answer: (Response) -> JSONObject) {
        client.newCall(builder.build()).enqueue(object : Callback {
            // Network failures, timeouts and cancellations arrive here as IOException.
            override fun onFailure(call: Call, e: IOException) = callback.onFail(apiFail(event, e.message.orEmpty()))

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response after answer runs, even when it throws.
                    response.use(answer)
                } catch (e: IOException) {
                    // An IOException from answer, such as a body stream that breaks off, becomes a
                    // fail answer.
                    return callback.onFail(apiFail(event, e.message.orEmpty()))
                }
                // Success is answered outside the try, so an IOException thrown by the callback
                // itself does not lead to a second, failing answer.
                callback.onSuccess(result)
            }
        })
    }
}
