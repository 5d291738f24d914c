/*
 * Wraps an OkHttp Call together with the type its body is parsed into. execute blocks the caller,
 * enqueue answers on OkHttp's callback thread, and enqueueSafe wraps enqueue to move the answer to
 * the main thread. Every path goes through toResult, which reads the body, parses it with gSon and
 * maps it to an ApiResult.
 */
package com.syvonix.lib.applet.http.client

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.utils.MainHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * Through enqueue, both methods run on OkHttp's callback thread; through enqueueSafe, they run on
 * the main thread.
 */
interface ApiCallback<T> {
    fun onResponse(call: ApiCall<T>, response: ApiResult<T>)
    fun onFailure(call: ApiCall<T>, t: Throwable)
}

/**
 * One request to the applet server, whose reply body is read as [type]; a body whose errcode is
 * set counts as a failed reply even with HTTP 200.
 */
class ApiCall<T>(private val call: Call, private val type: Type) {

    /**
     * use closes the response even when parsing throws, and I/O or parse exceptions reach the
     * caller.
     */
    fun execute(): ApiResult<T> = call.execute().use { toResult(it) }

    fun enqueue(callback: ApiCallback<T>) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(this@ApiCall, e)

            override fun onResponse(call: Call, response: Response) {
                // Parse errors go to onFailure rather than escaping on OkHttp's thread. onResponse
                // is called outside the try, so its own exceptions are not reported as a failed
                // call.
                val result = try {
                    response.use { toResult(it) }
                } catch (e: Exception) {
                    callback.onFailure(this@ApiCall, e)
                    return
                }
                callback.onResponse(this@ApiCall, result)
            }
        })
    }

    /** Like enqueue, with the answer on the main thread and the callback's own exceptions logged. */
    fun enqueueSafe(callback: ApiCallback<T>) {
        enqueue(object : ApiCallback<T> {
            override fun onResponse(call: ApiCall<T>, response: ApiResult<T>) = MainHandler.runOnUiThread {
                runCatching { callback.onResponse(call, response) }.onFailure { it.printStackTrace() }
            }

            override fun onFailure(call: ApiCall<T>, t: Throwable) = MainHandler.runOnUiThread {
                runCatching { callback.onFailure(call, t) }.onFailure { it.printStackTrace() }
            }
        })
    }

    private fun toResult(response: Response): ApiResult<T> {
        // The body is read once and in full, and a missing body becomes "".
        val text = response.body?.string().orEmpty()
        // A non-2xx status keeps its code and the raw text as errorBody, without parsing.
        if (!response.isSuccessful) return ApiResult(response.code, null, text)
        val body: T = gSon.fromJson(text, type)
        val errcode = (body as? ApiResponse<*>)?.errcode
        // A set errcode replaces the code with 400, so isSuccessful is false even on HTTP 200, and
        // the raw text is kept. Bodies that are not ApiResponse always count as successes.
        return if (errcode.isNullOrEmpty()) ApiResult(response.code, body, null) else ApiResult(400, null, text)
    }
}
