/*
 * Serves three applet calls (create order, query order and payment-method lookup) by bridging them
 * to the backend through ApiClient and answering the applet's ICallback. invoke dispatches by
 * name, and both createOrder and getPaymentMethod go through ensureUserId, which fetches and
 * stores the app config when no uid is saved and then calls fetchPaymentMethod, whose PayCallback
 * decides the next step. For createOrder, CreateOrderCallback tracks a payment_start event and
 * handlePayRequest builds an OrderRequestBean. Method "1" orders open a checkout URL in a web
 * activity, while method "2" orders launch PayActivity with requestCode. onActivityResult later
 * matches that request code, tracks the outcome and answers the callback it is given.
 */
package ad.api

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.network.ApiClient
import app.session.AppStorage
import app.util.JsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.OrderBean
import com.games.yikegames.logic.model.OrderQueryBean
import com.games.yikegames.logic.model.OrderRequestBean
import com.games.yikegames.logic.model.PayMethodBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.ui.activity.PayActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.safedk.android.utils.Logger
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayApi(context: Context) : BaseApi(context) {
    /**
     * Request code passed to PayActivity.startPayWithCallback; onActivityResult ignores results
     * carrying any other code.
     */
    private val requestCode = 200
    
    override fun apis(): Array<String> {
        return arrayOf("createOrder", "queryOrder", "getPaymentMethod")
    }

    override fun invoke(
        api: String?,
        param: JSONObject?,
        callback: ICallback?
    ) {
        // With no callback there is nowhere to report to, so the call is dropped; with a null name
        // the failure is still reported.
        if (api == null || callback == null) {
            callback?.onFail(ApiResult.failure())
            return
        }

        LogUtils.d("PayApi invoke", api)

        when (api) {
            "getPaymentMethod" -> {
                // Resolves the uid and the payment method first; PayMethodCallback then returns
                // only the method type string to the applet.
                ensureUserId(PayMethodCallback(callback))
            }
            "queryOrder" -> {
                try {
                    // JSONObject.getString throws when the key is missing, which lands in the
                    // catch below; the ?: only covers a null param. Both routes end in the same
                    // "no order_no" failure, and an empty string is refused before any request is
                    // made.
                    val orderNo = param?.getString("order_no") ?: ""
                    if (!TextUtils.isEmpty(orderNo)) {
                        queryOrder(orderNo, callback)
                    } else {
                        callback.onFail(ApiResult.failureWithError("no order_no"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail(ApiResult.failureWithError("no order_no"))
                }
            }
            "createOrder" -> {
                try {
                    // CreateOrderCallback holds the raw param until the payment method is known,
                    // because the order route taken in handlePayRequest depends on it.
                    ensureUserId(CreateOrderCallback(callback, this, param))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adapts PayCallback to the applet callback for getPaymentMethod: a success result carries the
     * method under "type", and errors pass through as failures with their message.
     */
    class PayMethodCallback(private val callback: ICallback) : PayCallback {
        override fun success(payMethod: String) {
            val result = ApiResult.success()
            result.put("type", payMethod)
            callback.onSuccess(result)
        }

        override fun error(msg: String) {
            val result = ApiResult.failureWithError(msg)
            callback.onFail(result)
        }
    }

    /**
     * Continues a createOrder call once the payment method is known: it tracks the start event,
     * then hands the original parameters to handlePayRequest.
     */
    class CreateOrderCallback(private val callback: ICallback, private val payApi: PayApi, private val order: JSONObject?) : PayCallback {
        override fun success(payMethod: String) {
            // 收集更多信息，包括游戏名称
            try {
                // Game metadata comes from GameCacheConfig keyed by the current applet id; when
                // the id or the cache entry is missing, gameData is null, so gameCode is null and
                // reportEvent sends it as an empty string.
                val gameId = FinAppClient.appletApiManager.currentAppletId
                val gameData = gameId?.let { GameCacheConfig.cache[it] }

                // 获取游戏名称
                val gameName = EventTracker.getShenceGameName(gameData)
                val gameCode = gameData?.code

                // 将支付方式标准化
                val normalizedPayMethod = when(payMethod) {
                    "1" -> "monetapay"
                    "2" -> "google"
                    else -> "monetapay"
                }
                // 上报支付开始事件
                payApi?.reportEvent("payment_start", normalizedPayMethod, gameName, gameCode)
            } catch (e: Exception) {
                // Because the exception is caught here, a tracking failure does not stop
                // handlePayRequest below from running.
                e.printStackTrace()
            }

            payApi?.handlePayRequest(order, payMethod, callback)
        }

        override fun error(msg: String) {
            val result = ApiResult.failureWithError(msg)
            callback.onFail(result)
        }
    }

    /**
     * Runs the PayCallback only once a uid exists. If AppStorage has none, the config is fetched
     * and saved whenever present, and fetchPaymentMethod is called only if the new config carries
     * a uid; otherwise the callback gets an error. With a stored uid the config fetch is skipped.
     */
    private fun ensureUserId(callback: PayCallback) {
        if (TextUtils.isEmpty(AppStorage.getAppConfig().uid)) {
            ApiClient.fetchConfig().enqueue(object : Callback<Any> {
                override fun onResponse(
                    call: Call<Any>,
                    response: Response<Any>
                ) {
                    try {
                        // Unchecked cast of the untyped body; a body of another type throws and is
                        // reported as "uid is not exist" from the catch.
                        val apiResponse = response.body() as ApiResponse<ConfigBean>?
                        val configBean: ConfigBean? = apiResponse?.data
                        LogUtils.d("AppRepository onResponse", configBean)
                        if (null != configBean) {
                            // The config is saved even when its uid is empty; since the check
                            // above reads uid from storage, the next call will fetch the config
                            // again.
                            AppStorage.saveAppConfig(configBean)
                        }
                        if (null != configBean && !TextUtils.isEmpty(configBean.uid)) {
                            fetchPaymentMethod(callback)
                        } else {
                            callback.error("uid is not exist")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.error("uid is not exist")
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    LogUtils.e("AppRepository", "onFailure:" + t.message)
                    callback.error("request config failure")
                }
            })
        } else {
            fetchPaymentMethod(callback)
        }
    }

    /**
     * Builds an OrderRequestBean from the applet's parameters and routes it by payment method. The
     * ?: defaults apply only when req itself is null. JSONObject's getString, getInt and getDouble
     * throw on a missing key, so a missing goods_id, num, goods_price, goods_type or other field
     * ends in the catch with "unKnow error".
     */
    private fun handlePayRequest(req: JSONObject?, payMethod: String, callback: ICallback) {
        try {
            val appId = FinAppClient.appletApiManager.currentAppletId

            val goodsId = req?.getString("goods_id")
            // Sent empty; the server's order number comes back in the response, and createOrder
            // writes it to gsOrderId.
            val mchOrderNo = ""
            val goodsName = req?.getString("goods_name") ?: ""
            val goodsDesc = req?.getString("goods_desc") ?: ""
            val goodsSubCategory = req?.getString("goods_sub_category") ?: ""
            val goodsCategory = req?.getString("goods_category") ?: ""

            val gameData = appId?.let { GameCacheConfig.cache[it] }

            // Without a cached game entry, a fixed default code is used so the request still
            // carries a game code.
            val gameCode = if (null == gameData) {
                LogUtils.e("createOrder", "code is null,set default code")
                "TEST1970010100000000"
            } else {
                gameData.code
            }
            val buyNum = req?.getInt("num") ?: 1
            // The Double result and the Float fallback unify as a Number, hence the toFloat()
            // calls below; with req null the price becomes 1.0.
            val goodsPrice = req?.getDouble("goods_price") ?: 1.0f
            val goodsType = req?.getInt("goods_type") ?: 1
            val goodsPic = req?.getString("goods_pic") ?: ""
            
            if (payMethod == "1") {//mtp
                // Method "1" requires a non-null goods_id and non-empty goods_name, applet id,
                // goods_desc and goods_sub_category; goods_category and goods_pic may be empty.
                if (goodsId == null || TextUtils.isEmpty(goodsName)
                    || TextUtils.isEmpty(appId) || TextUtils.isEmpty(goodsDesc) || TextUtils.isEmpty(
                        goodsSubCategory
                    )
                ) {
                    callback?.onFail(ApiResult.failureWithError("params is null"))
                } else {
                    createMtpOrder(
                        OrderRequestBean(
                            1,
                            mchOrderNo,
                            buyNum,
                            goodsId,
                            goodsName,
                            goodsCategory,
                            goodsSubCategory,
                            goodsPrice.toFloat(),
                            goodsType,
                            gameCode,
                            goodsDesc,
                            goodsPic,
                            "en"
                        ), callback
                    )
                }
            } else if (payMethod == "2") {//googlePay
                // Method "2" sends the order without the field checks made for method "1"; goodsId
                // falls back to an empty string.
                createOrder(
                    OrderRequestBean(
                        2,
                        mchOrderNo,
                        buyNum,
                        goodsId ?: "",
                        goodsName,
                        goodsCategory,
                        goodsSubCategory,
                        goodsPrice.toFloat(),
                        goodsType,
                        gameCode,
                        goodsDesc,
                        goodsPic,
                        "en"
                    ), callback
                )
            } else {
                logFlow("判断支持方式", " no support pay method")
                // Any method other than "1" or "2" is refused here, after CreateOrderCallback has
                // already tracked payment_start.
                callback?.onFail(ApiResult.failureWithError("no support pay method"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onFail(ApiResult.failureWithError("unKnow error"))
        }
    }

    /**
     * Creates a method "2" order. Only a response with code 1, data, and a non-empty mch_order_no
     * and goods_id leads on to PayActivity; every other outcome, including a network failure,
     * fails the callback.
     */
    private fun createOrder(req: OrderRequestBean, callback: ICallback) {
        try {
            logFlow("请求创建谷歌订单开始", " ")
            val call = ApiClient.placeOrder(req)
            call.enqueue(object : Callback<Any> {
                override fun onResponse(
                    call: Call<Any>,
                    response: Response<Any>
                ) {
                    try {
                        val apiResponse = response?.body() as ApiResponse<OrderBean>?
                        val orderBean: OrderBean? = apiResponse?.data
                        val code: Int? = apiResponse?.code
                        val msg: String? = apiResponse?.info
                        LogUtils.d("createOrder onResponse", orderBean)
                        if (null == code || code != 1 || null == orderBean || TextUtils.isEmpty(orderBean.mch_order_no) || TextUtils.isEmpty(
                                orderBean.goods_id
                            )
                        ) {
                            // Code 1001 is the one failure shown to the user as a toast (when a
                            // message exists) and echoed to the applet under "code"; other
                            // failures carry only the server message or an empty string.
                            if (null != code && code == 1001) {
                                logFlow("请求创建谷歌订单结束：", " 失败 code:" + code + " msg:" + msg)
                                if (null != msg) {
                                    ToastUtils.showLong(msg)
                                }
                                val r_result = ApiResult.failureWithError(msg ?: "")
                                r_result.put("code", 1001)
                                callback?.onFail(r_result)
                            } else {
                                logFlow("请求创建谷歌订单结束：", " 失败 code:" + code + " msg:" + msg)
                                val r_result = ApiResult.failureWithError(msg ?: "")
                                callback?.onFail(r_result)
                            }
                        } else {
                            logFlow("请求创建谷歌订单结束：", " 成功：" + orderBean.goods_id + "," + orderBean.mch_order_no)

                            // The server's order number and goods id overwrite the request before
                            // it goes to PayActivity, and onActivityResult later reads them back
                            // as order_id and goods_id; the isEmpty check above has already ruled
                            // out null for both.
                            req.gsOrderId = orderBean.mch_order_no!!
                            req.goods_id = orderBean.goods_id!!

                            // The applet callback is not answered here; completion arrives through
                            // onActivityResult under requestCode.
                            PayActivity.startPayWithCallback(context, req, callback, requestCode)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logFlow("请求创建谷歌订单结束：", " 未知错误")
                        val r_result = ApiResult.failureWithError("unKnow error")
                        callback?.onFail(r_result)
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    LogUtils.e("createOrder", "onFailure:" + t.message)
                    logFlow("请求创建谷歌订单结束：", " 创建失败:" + t.message)
                    val r_result = ApiResult.failureWithError("network error")
                    callback?.onFail(r_result)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onFail(ApiResult.failureWithError("unKnow error"))
        }
    }

    /**
     * Creates a method "1" order; success needs code 1, data and a non-empty checkout_url, which
     * is then opened in a web page.
     */
    private fun createMtpOrder(req: OrderRequestBean, callback: ICallback) {
        val call = ApiClient.placeOrder(req)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(
                call: Call<Any>,
                response: Response<Any>
            ) {
                try {
                    val apiResponse = response?.body() as ApiResponse<OrderBean>?
                    val orderBean: OrderBean? = apiResponse?.data
                    val code: Int? = apiResponse?.code
                    val msg: String? = apiResponse?.info
                    LogUtils.d("createMtpOrder onResponse", orderBean)
                    if (null == code || code != 1 || null == orderBean || TextUtils.isEmpty(orderBean.checkout_url)) {
                        if (null != code && code == 1001) {
                            logFlow("createMtpOrder：", " 失败 code:" + code + " msg:" + msg)
                            if (null != msg) {
                                ToastUtils.showLong(msg)
                            }
                            val r_result = ApiResult.failureWithError(msg ?: "")
                            r_result.put("code", 1001)
                            callback?.onFail(r_result)
                        } else {
                            logFlow("createMtpOrder：", " 失败 code:" + code + " msg:" + msg)
                            val r_result = ApiResult.failureWithError((response.body() as ApiResponse<*>?)?.info ?: "")
                            callback?.onFail(r_result)
                        }
                    } else {
                        // Success is reported as soon as the checkout page is launched, with the
                        // order serialized under "msg", before any payment outcome is known.
                        openWebPage(callback, orderBean.checkout_url ?: "")
                        val r_result = ApiResult.success()
                        r_result.put("msg", JsonUtils.toJsonString(orderBean))
                        callback?.onSuccess(r_result)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                LogUtils.e("createMtpOrder", "onFailure:" + t.message)
                logFlow("createMtpOrder：", " 失败 " + (t.message ?: ""))
                val r_result = ApiResult.failure()
                callback?.onFail(r_result)
            }
        })
    }

    /**
     * 底层webView打开页面
     * @param callback
     * @param url String
     */
    private fun openWebPage(callback: ICallback, url: String) {
        try {
            //跳转到WebView页面
            val bean = WebBean("Pay", url, false)
            // The WebBean travels as an intent extra under WebNavigator.extraKey, and the launch
            // goes through the applet callback rather than through context.
            val intent = Intent(context, UrlWebActivity::class.java)
            intent.putExtra(WebNavigator.extraKey, bean)
            startActivityWithLog(callback, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The named QueryOrderCallback is used because this call is typed ApiResponse<OrderQueryBean>
     * rather than Any, as the other requests are.
     */
    private fun queryOrder(orderNo: String, callback: ICallback) {
        logFlow("请求查询订单开始：", " ")
        val call = ApiClient.queryOrder(orderNo)
        call.enqueue(QueryOrderCallback(callback, this))
    }

    /**
     * 获取支付方式回调
     */
    interface PayCallback {
        /**
         * Receives the payment method code string, for example "1" or "2", which handlePayRequest
         * routes on.
         */
        fun success(payMethod: String)

        fun error(msg: String)
    }

    /**
     * Asks the backend for the payment method. PayCallback.success gets the type only when code is
     * 1, data is present and type is non-empty; otherwise error gets the server info, an empty
     * string, or a fixed message on an exception or network failure.
     */
    private fun fetchPaymentMethod(callback: PayCallback) {
        logFlow("请求获取支付方式开始", " ")
        val call = ApiClient.fetchPayMethods()
        call.enqueue(object : Callback<Any> {
            override fun onResponse(
                call: Call<Any>,
                response: Response<Any>
            ) {
                try {
                    val apiResponse = response?.body() as ApiResponse<PayMethodBean>?
                    val paymentInfo: PayMethodBean? = apiResponse?.data
                    val code: Int? = (response.body() as ApiResponse<*>?)?.code
                    LogUtils.d("getPaymentMethod onResponse", paymentInfo)
                    if (null == code || code != 1 || null == paymentInfo || TextUtils.isEmpty(
                            paymentInfo.type
                        )
                    ) {
                        logFlow("请求获取支付方式结束：", " 失败：没有获取到返回类型")
                        callback.error((response.body() as ApiResponse<*>?)?.info ?: "")
                    } else {
                        logFlow("请求获取支付方式结束：", " 成功：支付方式：" + paymentInfo.type)
                        callback.success(paymentInfo.type ?: "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.error("unKnow error")
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                LogUtils.e("getPaymentMethod", "onFailure:" + t.message)
                callback.error("request getPaymentMethod failure")
                logFlow("请求获取支付方式结束：", " 未知错误")
            }
        })
    }

    /**
     * Maps the query response to the applet callback: code 1 with data returns the query bean
     * serialized under "msg", and anything else returns the server info as the error.
     */
    class QueryOrderCallback(private val callback: ICallback, private val payApi: PayApi) : Callback<ApiResponse<OrderQueryBean>> {
        override fun onResponse(
            call: Call<ApiResponse<OrderQueryBean>>,
            response: Response<ApiResponse<OrderQueryBean>>
        ) {
            try {
                val apiResponse = response?.body() as ApiResponse<OrderQueryBean>?
                val queryBean: OrderQueryBean? = apiResponse?.data
                val code: Int? = apiResponse?.code

                LogUtils.d("queryOrder onResponse", queryBean)
                if (null == code || code != 1 || null == queryBean) {
                    val r_result = ApiResult.failureWithError((response.body() as ApiResponse<*>?)?.info ?: "")
                    callback.onFail(r_result)
                    payApi.logFlow("请求查询订单结束：", "失败: ${(response.body() as ApiResponse<*>?)?.info}")
                } else {
                    val r_result = ApiResult.success()
                    r_result.put("msg", JsonUtils.toJsonString(queryBean))
                    callback.onSuccess(r_result)
                    payApi.logFlow("请求查询订单结束：", " 成功：$queryBean")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onFailure(call: Call<ApiResponse<OrderQueryBean>>, t: Throwable) {
            LogUtils.e("queryOrder", "onFailure:" + t.message)
            val r_result = ApiResult.failure()
            callback.onFail(r_result)
            payApi.logFlow("请求查询订单结束: onFailure", t.message ?: "")
        }

    }

    /**
     * 上报事件
     * @param eventName 事件名称
     * @param type 支付渠道
     * @param gameName 游戏名称
     * @param gameCode 游戏代码
     */
    fun reportEvent(eventName: String, type: String, gameName: String?, gameCode: String?) {
        // Tracks an event with type, game_name and game_id; a null name or code becomes an empty
        // string, so every key is present. Exceptions are caught, so tracking errors do not reach
        // callers.
        try {
            val params = HashMap<String, String>()
            params["type"] = type
            params["game_name"] = gameName ?: ""
            params["game_id"] = gameCode ?: ""

            LogUtils.d("eventName:$eventName", "ad_type:$type", "name:$gameName", "code:$gameCode")

            EventTracker.trackEvent(eventName, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 上报支付事件
     *
     * @param type 支付渠道
     * @param gameName 游戏名称
     * @param gameCode 游戏代码
     * @param reason 支付失败原因（可选）
     */
    fun reportPaymentSuccess(type: String, gameName: String?, gameCode: String?, reason: String? = "") {
        try {
            val params = HashMap<String, String>()
            params["type"] = type
            params["game_name"] = gameName ?: ""
            params["game_id"] = gameCode ?: ""

            // The default reason is an empty string, which is still added; only an explicit null
            // leaves the key out. onActivityResult uses this one event for both outcomes and
            // passes the intent's "data" string on failure.
            reason?.let { params["reason"] = it }

            LogUtils.d("payment_success:", "ad_type:$type", "name:$gameName", "code:$gameCode")

            EventTracker.trackEvent("payment_success", params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback?
    ) {
        super.onActivityResult(requestCode, resultCode, intent, callback)

        LogUtils.d("PayApi onActivityResult", requestCode, resultCode)

        // Only results from the PayActivity launch with requestCode and a success or fail result
        // code are handled here; anything else gets only the base-class handling above.
        if ((PayActivity.failCode == resultCode || PayActivity.successCode == resultCode) && requestCode == this.requestCode) {
            val orderInfo = JSONObject()
            var success = false

            try {
                // orderInfo is filled only if the intent carries an OrderRequestBean; otherwise
                // the callback still receives a failure with an empty orderInfo.
                val orderBean = intent?.getSerializableExtra("orderInfo")
                if (orderBean is OrderRequestBean) {
                    LogUtils.d("收到回调：", requestCode, resultCode, orderBean)

                    orderInfo.put("goods_id", orderBean.goods_id)
                    orderInfo.put("order_id", orderBean.gsOrderId)
                    orderInfo.put("buy_num", orderBean.buy_num)

                    // mch_order_no is added only on success: a successful result yields goods_id,
                    // order_id, buy_num and mch_order_no, while a failed one yields only the first
                    // three.
                    if (resultCode == PayActivity.successCode) {
                        orderInfo.put("mch_order_no", orderBean.mch_order_no)
                        success = true

                        reportPaymentSuccess(
                            if (orderBean.type == 1) "monetapay" else if (orderBean.type == 2) "google" else "monetapay",
                            orderBean.goods_name,
                            orderBean.game_code
                        )
                    } else {
                        reportPaymentSuccess(
                            if (orderBean.type == 1) "monetapay" else if (orderBean.type == 2) "google" else "monetapay",
                            orderBean.goods_name,
                            orderBean.game_code,
                            intent?.getStringExtra("data")
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // 确保回调被正确触发
                if (success) {
                    callback?.onSuccess(ApiResult.success().put("msg", orderInfo))
                } else {
                    callback?.onFail(ApiResult.failure().put("msg", orderInfo))
                }
            }
        }
    }

    // 流程日志（空实现）
    private fun logFlow(title: String, msg: String) {}

    // 通过回调启动页面，并记录 SafeDK 调用日志
    fun startActivityWithLog(callback: ICallback, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/syvonix/lib/applet/interfaces/ICallback;->startActivity(Landroid/content/Intent;)V")
        // A null intent returns without starting anything and without notifying the callback.
        if (intent == null) {
            return
        }
        callback.startActivity(intent)
    }
}
