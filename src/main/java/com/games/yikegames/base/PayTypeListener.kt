/*
 * Returns a pay-method choice straight to JS: an error becomes a failure result, and success
 * returns the chosen method under "type" without creating an order.
 */
package com.games.yikegames.base

import ad.api.ApiResult
import com.games.yikegames.widget.jsbridge.JsCallback

class PayTypeListener(
    private val function: JsCallback,
) :
    BaseMiniActivity.PayMethodListener {
    override fun error(msg: String) {
        val error = ApiResult.failureWithError(msg)
        function.onCallBack(error.toString())
    }

    override fun success(payMethod: String) {
        val success = ApiResult.success()
        success.put("type", payMethod)
        function.onCallBack(success.toString())
    }

}
