/*
 * Turns the result of a Retrofit order-query call into an ApiResult string for a JavaScript
 * callback. A network failure or a body without code 1 and data reports failure. Otherwise the
 * order data is returned as JSON. Each path also writes a timed log line through the activity.
 */
package com.games.yikegames.base

import ad.api.ApiResult
import app.util.JsonUtils
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.OrderQueryBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.widget.jsbridge.JsCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderQueryCallback(private val callback: JsCallback, private val activity: BaseMiniActivity<*>) :
    Callback<ApiResponse<OrderQueryBean>> {
    override fun onFailure(call: Call<ApiResponse<OrderQueryBean>>, t: Throwable) {
        LogUtils.e("queryOrder", "onFailure:${t.message}")
        val error = ApiResult.failure()
        callback.onCallBack(error.toString())
        activity.logWithTime("请求查询订单结束: onFailure", t.message ?: "")
    }

    override fun onResponse(call: Call<ApiResponse<OrderQueryBean>>, response: Response<ApiResponse<OrderQueryBean>>) {
        try {
            // Retrofit's body() is null for a non-successful HTTP response, so data and code are
            // both null and the failure branch is taken.
            val data: OrderQueryBean? = response.body()?.data
            val code = response.body()?.code
            LogUtils.d("queryOrder onResponse", data)

            // Only code 1 with non-null data counts as success; for example, code 0, or code 1
            // with null data, both report failure.
            if (code == null || code != 1 || data == null) {
                // 失败时 info 可能为空，避免 NPE
                val msg = response.body()?.info.orEmpty()
                val error = ApiResult.failureWithError(msg)
                callback.onCallBack(error.toString())
                activity.logWithTime("请求查询订单结束：", "失败: ${response.body()?.info}")
            } else {
                val success = ApiResult.success()
                // The order is sent as a JSON string under "msg", so the JS side must parse it
                // again.
                success.put("msg", JsonUtils.toJson(data))
                callback.onCallBack(success.toString())
                activity.logWithTime("请求查询订单结束：", " 成功：$data")
            }
        } catch (e: Exception) {
            // The exception is only printed; if it is thrown before onCallBack, the JS side gets
            // no reply.
            e.printStackTrace()
        }
    }
}
