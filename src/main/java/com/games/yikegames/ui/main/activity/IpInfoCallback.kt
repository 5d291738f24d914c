/*
 * Receives the Retrofit response for IP location info and registers ip, province, country and city
 * as Sensors Analytics super properties, so later tracked events carry them. Failures are only
 * logged.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.IpInfo
import com.games.yikegames.logic.network.model.ApiResponse
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IpInfoCallback : Callback<ApiResponse<IpInfo>> {
    override fun onFailure(call: Call<ApiResponse<IpInfo>>, t: Throwable) {
        LogUtils.e("获取ipinfo 失败", "onFailure:" + t.message)
    }

    override fun onResponse(call: Call<ApiResponse<IpInfo>>, response: Response<ApiResponse<IpInfo>>) {
        try {
            // A missing body or null data leaves the super properties unchanged, though the
            // success log below is still written. Any exception here is printed rather than
            // thrown.
            val bean = response.body()?.data
            LogUtils.e("获取ipinfo 成功")
            if (bean != null) {
                LogUtils.e("获取ipinfo 成功", bean)
                val sensorsJson = JSONObject()
                sensorsJson.put("ip", bean.ip)
                sensorsJson.put("province", bean.province)
                sensorsJson.put("country", bean.country)
                sensorsJson.put("city", bean.city)
                SensorsDataAPI.sharedInstance().registerSuperProperties(sensorsJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
