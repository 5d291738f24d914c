/*
 * Acts on a pay-method choice for the activity's current game. An error is reported to the JS
 * callback as a failure. On success, a payment_start tracking event is sent and an order is
 * created from the stored request JSON.
 */
package com.games.yikegames.base

import ad.api.ApiResult
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.widget.jsbridge.JsCallback
import org.json.JSONObject

class PayRequestListener(
    private val function: JsCallback,
    private val activity: BaseMiniActivity<*>,
    private val data: String
) :
    BaseMiniActivity.PayMethodListener {
    override fun error(msg: String) {
        val error = ApiResult.failureWithError(msg)
        function.onCallBack(error.toString())
    }

    override fun success(payMethod: String) {
        try {
            val bean = activity.game
            val payType = payMethod
            // "2" 为 google，其余为 monetapay
            val pay_method = if (payType == "1") "monetapay" else if (payType == "2") "google" else "monetapay"
            activity.shencePayRequest("payment_start", pay_method, EventTracker.getShenceGameName(bean), bean.code)
            // The data string is parsed here; malformed JSON throws, the catch below swallows it,
            // and the callback is not called.
            activity.createOrderByType(JSONObject(data), payMethod, function)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
