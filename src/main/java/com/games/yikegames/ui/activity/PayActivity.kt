/*
 * Runs one Google Play purchase for an order handed in by the caller and reports the outcome back
 * as an activity result. initView makes sure product ids are loaded, fetching the config when the
 * shared list is empty. It then subscribes to purchase updates, reads the OrderRequestBean extra
 * and launches the billing flow for its goods_id. Each purchase update is sent to the server
 * through createOrder, and a reply with code 1 and a non-empty mch_order_no leads to consuming the
 * purchase and a success result. Every outcome path ends in scheduleFinish, which closes the
 * activity after 300 ms and brings the current applet's task to the front.
 */
package com.games.yikegames.ui.activity

import ad.api.ApiResult
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.Observer
import app.binding.PayBinding
import app.session.AppStorage
import app.network.ApiClient
import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.iap.billing.BillingClientLifecycle
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.OrderBean
import com.games.yikegames.logic.model.OrderRequestBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.android.billingclient.api.Purchase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayActivity : BaseActivity<PayBinding>(R.layout.activity_pay) {
    companion object {
        /**
         * These getters return the private constants below; result code 200 means success and -200
         * means failure.
         */
        fun getExtraKey(): String = orderRequestExtraKey
        fun getSuccessCode(): Int = resultSuccessCode
        fun getFailCode(): Int = resultFailCode

        fun startPayForResult(
            context: Activity,
            orderRequestBean: OrderRequestBean,
            requestCodeResult: Int
        ) {
            // The order travels under the extra key, and the two task flags open the activity in a
            // new task.
            val intent = Intent(context, PayActivity::class.java)
            intent.putExtra(getExtraKey(), orderRequestBean)
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivityForResult(intent, requestCodeResult)
        }

        fun startPayWithCallback(
            context: Context,
            orderRequestBean: OrderRequestBean,
            callback: ICallback,
            requestCodeResult: Int
        ) {
            // 创建一个启动Activity的Intent
            val intent = Intent(context, PayActivity::class.java)
            // Unlike startPayForResult, no task flags are added, and the callback's
            // startActivityForResult launches the activity in place of the context.
            intent.putExtra(getExtraKey(), orderRequestBean)
            // 使用传入的ICallback来启动Activity并获取结果
            callback.startActivityForResult(intent, requestCodeResult)
        }

        private const val orderRequestExtraKey = "order_request_info"
        private const val resultSuccessCode = 200
        private const val resultFailCode = -200

        // The forms BaseMiniActivity and ad/api/PayApi read.
        const val successCode = resultSuccessCode
        const val failCode = resultFailCode
    }

    /**
     * Stays null until initView reads the extra; it is also put into failure results and returned
     * by getOrderRequest.
     */
    private var orderRequest: OrderRequestBean? = null

    /**
     * Taken from APP in observePurchases; while it is null, every ?. call on it does nothing.
     */
    private var billingLifecycle: BillingClientLifecycle? = null

    /**
     * Bound to the main looper so that the delayed finish runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun initView() {
        // The observer must be registered before startPurchase runs at the end of this method, so
        // updates from the launched flow reach handlePurchases.
        fetchConfigIfEmpty()
        observePurchases()
        try {
            // A missing extra gives null, and a failed cast is caught, which also leaves the order
            // null.
            orderRequest =
                intent.getSerializableExtra(orderRequestExtraKey) as OrderRequestBean?

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no order there is nothing to buy, so the caller gets the failure code with
        // orderInfo set to null.
        if (null == orderRequest) {
            val failResult = ApiResult.failure()
            failResult.put("orderInfo", orderRequest)
            setResult(resultFailCode, Intent().putExtra("data", failResult.toString()))
            scheduleFinish()
            return
        }
        // orderRequest was checked for null just above.
        startPurchase(this, orderRequest!!)
    }

    private fun fetchConfigIfEmpty() {
        // Skipped when skuIds already holds ids, for example from an earlier fetch.
        if (BillingClientLifecycle.skuIds.isEmpty()) {
            fetchConfigInfo()
        }
    }

    private fun fetchConfigInfo() {
        // The reply arrives asynchronously, after initView has already gone on to startPurchase.
        ApiClient.getConfig().enqueue(object : Callback<ApiResponse<ConfigBean>> {
                override fun onResponse(call: Call<ApiResponse<ConfigBean>>, response: Response<ApiResponse<ConfigBean>>) {
                    try {
                        // A null body gives a null config, and a data value of another type throws
                        // a cast error that the catch below handles.
                        val config = (response.body() as ApiResponse<*>?)?.data as ConfigBean?
                        LogUtils.d("fetchConfigInfo onResponse", config)
                        if (config != null) {
                            AppStorage.saveAppConfig(config)
                        }
                        // The list is cleared even when config is null, which leaves it empty so
                        // the next fetchConfigIfEmpty fetches again.
                        BillingClientLifecycle.skuIds.clear()
                        config?.google_goods_list?.forEach {
                            it.goods_id?.let { it1 -> BillingClientLifecycle.skuIds.add(it1) }
                        }
                        // Re-queries product details for the freshly loaded ids.
                        billingLifecycle?.querySkuDetails()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A network failure is only logged, and skuIds keeps its earlier contents.
                override fun onFailure(call: Call<ApiResponse<ConfigBean>>, t: Throwable) {
                    LogUtils.e("fetchConfigInfo", "onFailure:${t.message}")
                }
            },)
    }

    private fun observePurchases() {
            try {
                // Throws if the application is not an APP; the catch then leaves billingLifecycle
                // null.
                val billingClientLifecycle = (application as APP).getBillingClientLifecycle()
                billingLifecycle = billingClientLifecycle
                if (billingClientLifecycle != null) {
                    // Registered as a lifecycle observer so the billing object follows this
                    // activity's lifecycle.
                    lifecycle.addObserver(billingClientLifecycle)
                }
                // LiveData observed with this activity as owner, so updates are delivered only
                // while it is started and the observer is dropped on destroy.
                billingLifecycle?.purchaseUpdates?.observe(this, object : Observer<List<Purchase>?> {
                    override fun onChanged(purchases: List<Purchase>?) {
                        handlePurchases(purchases)
                    }

                    private fun handlePurchases(purchases: List<Purchase>?) {
                        LogUtils.d("调用joy下放奖励通知三方接口，等三方服务器返回成功后，接口成功之后，关闭订单")
                        // A null list is treated as a failed or cancelled purchase and returns the
                        // original order with the failure code.
                        if (null == purchases) {
                            val failResult = ApiResult.failure()
                            failResult.put("orderInfo", orderRequest)
                            setResult(resultFailCode, Intent().putExtra("data", failResult.toString()))
                            scheduleFinish()
                        } else {
                            // Each purchase is verified on its own, and each verification calls
                            // setResult and scheduleFinish, so the reply that finishes last sets
                            // the result.
                            for (purchase in purchases) {
                                LogUtils.d("createOrder 支付完成 收到支付状态变化", purchase.products[0])
                                logWithTime("createOrder", " 收到支付状态变化")
                                verifyGooglePurchase(purchase)
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    override fun initData() {

    }

    /**
     * Each call posts its own finish; the 300 ms delay lets setResult settle before the activity
     * closes.
     */
    private fun scheduleFinish() {
        handler.postDelayed({
            finish()
            moveAppletToFront()
        }, 300,)
    }

    private fun moveAppletToFront() {
        try {
            // With no current applet id, nothing is moved.
            val currentAppId = FinAppClient.appletApiManager.currentAppletId
            LogUtils.d("moveToFront", currentAppId)
            if (currentAppId != null) {
                // Inside the applet process, the applet's own home activity moves its task; in any
                // other process, the api manager is asked to do it by id.
                if (FinAppClient.isFinAppProcess(this)) {
                    val appletActivityNullable = FinAppProcessClient.getAppletProcessActivity(currentAppId)
                    if (appletActivityNullable is FinAppHomeActivity) {
                        appletActivityNullable.moveTaskToFront()
                    }
                } else {
                    FinAppClient.appletApiManager.moveTaskToFront(currentAppId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startPurchase(
        activity: Activity,
        orderRequestBean: OrderRequestBean,
    ) {
        // Null when billing is unavailable, when details are not loaded yet, or when goods_id is
        // not among the loaded products.
        val skuDetails = billingLifecycle?.skuDetailsMap?.value?.get(orderRequestBean.goods_id)
        if (skuDetails == null) {
            LogUtils.e("Billing", "Could not find SkuDetails to make purchase.")
            logWithTime("Billing", "Could not find SkuDetails to make purchase.")
            // Requests details again so that a later attempt can find them; this attempt still
            // fails.
            billingLifecycle?.querySkuDetails()
            val failResult = ApiResult.failure()
            failResult.put("orderInfo", orderRequestBean)
            setResult(resultFailCode, Intent().putExtra("data", failResult.toString()))
            scheduleFinish()
            return
        }
        // gsOrderId is passed into the flow; the returned code is only logged, and the purchase
        // itself arrives through purchaseUpdates.
        val resultCode = billingLifecycle?.launchBillingFlow(
            activity, skuDetails, orderRequestBean.gsOrderId,
        )
        LogUtils.d("调起支付成功后", resultCode)
        logWithTime("调起支付成功后", resultCode.toString())
    }

    private fun verifyGooglePurchase(purchase: Purchase) {
        try {
            LogUtils.d("verityGooglePayState", purchase.orderId, purchase.quantity, purchase.purchaseToken, purchase.purchaseState)

            logWithTime("验证支付状态", " 开始验证")
            LogUtils.d("验证支付 请求参数", purchase.products)
            val skuDetails = billingLifecycle?.skuDetailsMap?.value?.get(purchase.products[0])
            if (skuDetails == null) {
                LogUtils.e("验证支付", "Could not find SkuDetails to make purchase.")
                logWithTime("验证支付", "Could not find SkuDetails to make purchase.")
            }
            // The currency code comes from the product details, with a literal fallback when they
            // are missing.
            val regionCode = skuDetails?.priceCurrencyCode ?: "test123"
            // Built from the purchase's quantity, first product id, token, orderId and original
            // JSON; the other positions hold fixed values.
            val orderBean =
                OrderRequestBean(
                    2,
                    "",
                    purchase.quantity,
                    purchase.products[0],
                    regionCode,
                    "",
                    "",
                    0F,
                    1,
                    "",
                    "",
                    "",
                    "en", purchase.purchaseToken, purchase.orderId, purchase.originalJson,
                )
            val thirdOrderNoCallInterface = ApiClient.createOrder(orderBean);
            thirdOrderNoCallInterface.enqueue(
                object : Callback<ApiResponse<OrderBean>> {
                    override fun onResponse(call: Call<ApiResponse<OrderBean>>, response: Response<ApiResponse<OrderBean>>) {
                        var success = false
                        try {
                            val config = (response.body() as ApiResponse<*>?)?.data as OrderBean?
                            val responseCode = (response.body() as ApiResponse<*>?)?.code
                            LogUtils.d("createOrder verityGooglePayState onResponse", response.body())

                            // Example: code 1 with mch_order_no "A1" goes on to consume the
                            // purchase; code 0, a null body or an empty mch_order_no gives the
                            // failure result.
                            if (responseCode != null && responseCode == 1 && null != config && !TextUtils.isEmpty(
                                    config.mch_order_no,
                                )
                            ) {
                                logWithTime("支付验证成功", "执行谷歌商品消耗")
                                LogUtils.d("支付验证成功，执行谷歌商品消耗")
                                try {
                                    // Copied so that the success result carries the server's order
                                    // number.
                                    orderBean.mch_order_no = config.mch_order_no
                                    billingLifecycle?.consumePurchase(purchase)
                                    success = true
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    // Once the condition holds, success becomes true whether or
                                    // not consumePurchase throws.
                                    success = true
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            // Success and failure here both put the order object under
                            // "orderInfo", while the other failure paths put a string under
                            // "data".
                            if (success) {
                                logWithTime("支付验证", " 验证成功")
                                setResult(
                                    resultSuccessCode,
                                    Intent().putExtra("orderInfo", orderBean),
                                )
                            } else {
                                logWithTime("支付验证", " 验证失败")
                                setResult(resultFailCode, Intent().putExtra("orderInfo", orderBean))
                            }
                            scheduleFinish()
                        }
                    }

                    // When the request fails, the result also carries the purchase under
                    // "message".
                    override fun onFailure(call: Call<ApiResponse<OrderBean>>, t: Throwable) {
                        LogUtils.e("createOrder", "onFailure:${t.message}")
                        val failResult = ApiResult.failure()
                        failResult.put("orderInfo", orderBean)
                        failResult.put("message", purchase)
                        setResult(resultFailCode, Intent().putExtra("data", failResult.toString()))
                        logWithTime("支付验证成功", " 验证失败 未知")
                        scheduleFinish()
                    }
                },
            );
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lets other code read the order this activity was started with, or null if the extra was
     * unreadable.
     */
    fun getOrderRequest() : OrderRequestBean? {
        return orderRequest;
    }

    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        // The requested animations are ignored, so every transition from this activity passes 0,
        // 0.
        super.overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        // Run after super.finish so that the closing transition is also unanimated.
        overridePendingTransition(0, 0)
    }

    private fun logWithTime(log: String, message: String) {
    }

    override fun onStart() {
        super.onStart()
        // The pause timestamp is cleared on start and saved again in onStop, so it holds a value
        // only while the activity is stopped.
        AppStorage.clearPauseTimestamp()
    }

    override fun onStop() {
        super.onStop()
        AppStorage.savePauseTimestamp()
    }
}
