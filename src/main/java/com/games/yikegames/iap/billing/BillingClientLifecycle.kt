/*
 * A single shared instance wraps one BillingClient. Building it starts the connection, and a setup
 * that returns OK queries prices for skuIds into skuDetailsMap. launchBillingFlow opens the
 * purchase sheet, and onPurchasesUpdated posts the result to purchases. As a lifecycle observer it
 * reconnects in the owner's onCreate and swaps in a fresh purchases holder in onDestroy. skuIds
 * must be filled before setup finishes, or querySkuDetails must be called again afterwards,
 * because an empty list makes the query return without asking.
 */
package com.games.yikegames.iap.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.LogUtils

/**
 * Google Play Billing for one-time products. PayActivity observes it while it is open: only
 * purchases the billing library reports as PURCHASED reach purchaseUpdates; a cancel, an error or
 * a pending payment arrives as null, which PayActivity treats as a failed payment.
 */
class BillingClientLifecycle private constructor(private val app: Application) :
    DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val TAG = "BillingLifecycle"

        // Product ids from the app config (google_goods_list), filled by PayActivity.
        val skuIds: MutableList<String> = ArrayList()

        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * The volatile read skips the lock once the instance exists. The Application passed on
         * later calls is ignored.
         */
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) {
                instance ?: BillingClientLifecycle(app).also { instance = it }
            }
    }

    /**
     * This is a var so onDestroy can replace it. purchaseUpdates is a getter, so an observer gets
     * whichever holder exists when it reads the property.
     */
    private var purchases = MutableLiveData<List<Purchase>?>()

    // A fresh holder per pay screen, so a new screen never sees the last screen's purchases.
    val purchaseUpdates: LiveData<List<Purchase>?> get() = purchases

    val skuDetailsMap = MutableLiveData<Map<String, SkuDetails>>(HashMap())

    private val billingClient: BillingClient = BillingClient.newBuilder(app)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Observers still attached to the old holder stay on it and receive nothing more. Only
        // code that reads purchaseUpdates after this sees new results.
        purchases = MutableLiveData()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        LogUtils.d(TAG, "onBillingSetupFinished ${result.responseCode} ${result.debugMessage}")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) querySkuDetails()
    }

    override fun onBillingServiceDisconnected() {
        LogUtils.d(TAG, "onBillingServiceDisconnected")
    }

    fun querySkuDetails() {
        // When not connected, only a reconnect is started. The query then runs from
        // onBillingSetupFinished once setup returns OK.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return
        }
        if (skuIds.isEmpty()) return
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(ArrayList(skuIds))
            .build()
        billingClient.querySkuDetailsAsync(params) { result, list ->
            LogUtils.d(TAG, "onSkuDetailsResponse ${result.responseCode} ${list?.size}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // The map is keyed by product id. postValue lets the callback thread publish it,
                // and a failed query leaves the previous map in place.
                skuDetailsMap.postValue(list.associateBy { it.sku })
            }
        }
    }

    /**
     * Returns the billing response code; the outcome arrives later through purchaseUpdates.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails, accountId: String?): Int {
        val builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        if (!accountId.isNullOrEmpty()) builder.setObfuscatedAccountId(accountId)
        return billingClient.launchBillingFlow(activity, builder.build()).responseCode
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        LogUtils.d(TAG, "onPurchasesUpdated ${result.responseCode} ${result.debugMessage}")
        // Example: an OK result listing one PENDING and one PURCHASED purchase posts just the
        // purchased one. A list holding only PENDING purchases posts null.
        val paid = list?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode == BillingClient.BillingResponseCode.OK && !paid.isNullOrEmpty()) {
            purchases.postValue(paid)
        } else {
            purchases.postValue(null)
        }
    }

    fun consumePurchase(purchase: Purchase) {
        // Consuming lets a one-time product be bought again. The result is only logged, so a
        // failed consume is not retried here.
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(params) { result, token ->
            LogUtils.d(TAG, "consume ${result.responseCode} $token")
        }
    }
}
