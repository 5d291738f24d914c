/*
 * Retrofit callback for the tester request that records the same app_request_finish event with the
 * given params on either outcome. It then reports an interface success, or on failure an interface
 * result of -1 carrying the throwable's message.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.uitl.EventTracker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TesterRequestCallback internal constructor(private val params: Map<String, Any?>) :
    Callback<Any?> {
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        // Tracking errors are caught and printed, so a failing tracker cannot throw out of the
        // Retrofit callback.
        try {
            EventTracker.trackEvent("app_request_finish", params)
            EventTracker.trackInterfaceResult(
                "tester",
                -1,
                t.message
            )
            LogUtils.e("测试接口 失败", "onFailure:" + t.message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        try {
            EventTracker.trackEvent("app_request_finish", params)
            EventTracker.trackInterfaceSuccess("tester")
            LogUtils.e("测试接口 结束")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
