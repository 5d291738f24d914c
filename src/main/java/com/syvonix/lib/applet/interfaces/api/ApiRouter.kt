/*
 * Routes API calls by name to the InvokeHandler entries returned by getHandlers(), either
 * synchronously or with a callback, and gives lifecycle and activity-result hooks that do nothing
 * unless overridden. An unknown name gives null for a sync call but throws
 * ApiNotSupportedException for an async call.
 */
package com.syvonix.lib.applet.interfaces.api

import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

/**
 * @身份 API路由者（Api的管理者、分发者）
 * @模块关系
 * 依赖接口/基类 [IApi]
 */
interface ApiRouter : IApi {

    fun getHandlers(): Map<String, InvokeHandler>

    @Throws(JSONException::class)
    fun invokeSync(name: String, params: String?): String? {
        // Null comes back both when no handler is registered under name and when the handler
        // itself returns null, so callers cannot tell the two apart.
        return getHandlers()[name]?.invokeSync(name, params)
    }

    /**
     * 调用异步Api，没有对应的处理者时抛出[ApiNotSupportedException]
     *
     * @param name Api名称
     * @param params 参数字符串
     * @param callback 回调
     */
    fun invokeAsync(name: String, params: String?, callback: ICallback) {
        // A name with no handler ends in ApiNotSupportedException rather than the callback never
        // firing.
        getHandlers()[name]?.invokeAsync(name, params, callback) ?: throw ApiNotSupportedException(name)
    }

    fun getApiNames(): Array<String> {
        // The names are the keys of the same map used for dispatch, copied into a new array on
        // each call.
        return getHandlers().keys.toTypedArray()
    }

    fun onCreate() {}

    fun onStart() {}

    fun onResume() {}

    fun onDestroy() {}

    class ApiNotSupportedException(api: String) : RuntimeException("The api($api) not supported")

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?,callback: ICallback) {}

    fun onNewIntent(intent: Intent?) {}

    @Deprecated("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)", ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync"))
    fun invokeLegacy(name: String, jsonParams: JSONObject, callback: ICallback): Unit {
        // Always throws, so only the string-parameter invokeAsync path can serve calls.
        throw UnsupportedOperationException("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)")
    }

}
