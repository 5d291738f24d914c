/*
 * Rewrites every outgoing request. It replaces the headers with a fixed set of device, app and
 * session fields, appends the same kind of fields as query parameters, and re-encodes form bodies
 * as JSON. Session state, uid and language are read from AppStorage on each request, so a login or
 * a language change applies to the next call.
 */
package app.network

import android.text.TextUtils

import app.session.AppStorage

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson

import java.io.IOException

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()
        val headerBuilder = Headers.Builder()
        // Only a logged-in session is sent; otherwise the empty string leads to no Authorization
        // header below.
        val session =
            if (AppStorage.isLoggedIn()) {
                AppStorage.getSession()
            } else {
                ""
            }
        // Epoch seconds, with the millisecond part dropped by integer division.
        headerBuilder.add("time", (TimeUtils.getNowMills() / 1000).toString())
        headerBuilder.add("platform", "android")
        headerBuilder.add("channel", "google")
        headerBuilder.add("device", DeviceUtils.getUniqueDeviceId())
        headerBuilder.add("phone", "${DeviceUtils.getManufacturer()} ${DeviceUtils.getModel()}")
        headerBuilder.add("oem", "google")
        headerBuilder.add("uid", AppStorage.getAppConfig().uid.orEmpty())
        headerBuilder.add("version", "103")
        headerBuilder.add("nlink", "1")
        // Any stored language other than "in" is sent as "en" in this header, while the query
        // parameter below carries the stored value as is.
        headerBuilder.add("language", if (AppStorage.getLanguage2() != "in") "en" else "in")
        if (!TextUtils.isEmpty(session)) {
            headerBuilder.add("Authorization", "Bearer $session")
        } else {
            headerBuilder.removeAll("Authorization")
        }
        headerBuilder.add("Connection", "close")

        // 从原始请求中获取请求参数
        val originalRequest = original.body
        val isFormBody = originalRequest is FormBody
        // Copying into a HashMap keeps only the last value of a repeated field name and does not
        // keep field order.
        val params = HashMap<String, String?>()
        if (isFormBody) {
            val formBody = originalRequest as FormBody

            for (i in 0 until formBody.size) {
                val key = formBody.name(i)
                val value = formBody.value(i)
                params[key] = value
            }
        }

        // 将原始参数添加到 FormBody.Builder 中
        val formBodyBuilder = FormBody.Builder()
        for (key in params.keys) {
            formBodyBuilder.add(key, params[key].toString())
        }
        // addQueryParameter appends, so a parameter already in the URL, such as uid, ends up
        // present twice.
        val url =
            original.url.newBuilder().addQueryParameter("language", AppStorage.getLanguage2())
                .addQueryParameter("channel", "google")
                .addQueryParameter("platform", "android").addQueryParameter("nlink", "1")
                .addQueryParameter("uid", AppStorage.getAppConfig().uid.orEmpty())
                .addQueryParameter("version", "103")
                .build()

        // Each branch starts from a new Request.Builder, so the original request's headers and
        // tags are not carried over; only the headers built above are sent.
        val requestBuilder =
            when {
                original.method == "GET" -> {
                    Request.Builder()
                        .headers(headerBuilder.build()).url(url)
                }

                isFormBody -> {
                    // A form with a=1 and b=2 is sent as the JSON object {"a":"1","b":"2"} with a
                    // JSON content type, its keys in HashMap order.
                    val json = Gson().toJson(params)

                    val requestBody =
                        json.toRequestBody(
                            "application/json; charset=utf-8".toMediaTypeOrNull()
                        )

                    Request.Builder()
                        .headers(headerBuilder.build()).url(url)
                        .method(original.method, requestBody)
                }

                else -> {
                    Request.Builder()
                        .headers(headerBuilder.build()).url(url)
                        .method(original.method, original.body)
                }
            }
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
