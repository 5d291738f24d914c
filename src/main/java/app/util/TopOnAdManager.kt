/*
 * Wraps the AppLovin MAX SDK for the app's rewarded, interstitial, MREC banner and native ads, and
 * starts the SDK. Load methods create a MAX ad object, keep it in a field, and attach a listener.
 * That listener logs, sends request and impression events, and retries a failed load on the same
 * or a fallback ad unit by counting down. Show methods check readiness and network, swap in a
 * listener that reports to the caller's callback, show the ad, and reload it once it is hidden.
 * Native ads go straight into a container or are preloaded into loadedNativeAd plus a weak view
 * for showNativeAd, and later rewarded or interstitial calls replace the ad object or callback an
 * earlier call stored.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.config.GameCacheConfig
import app.session.AppStorage
import app.session.GameCache
import app.screen.DensityUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.games.yikegames.R
import com.games.yikegames.ad.AppOpenManager
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.uitl.EventTracker
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

object TopOnAdManager {
    private val tag="TopOnUtils"
    /**
     * Set only by loadRewardedWithRetry. The ready checks and showRewardedAd read it, and while it
     * is null they report not ready.
     */
    private var rewardedAd:MaxRewardedAd?=null
    /**
     * Written by the rewarded load failure handler: 0 when it falls back to the fallback unit, 1
     * while retrying the same unit, 2 once every attempt has failed or none has run yet.
     */
    private var rewardRetryState=2
    /**
     * Callback from the latest showRewardedAd call. The listener installed by
     * loadRewardedWithRetry reports close, reward and display failure here, not to the load
     * callback it was given.
     */
    private var rewardCallback:RewardShowCallback?=null
    private var interstitialAd:MaxInterstitialAd?=null
    /**
     * Callback from the latest showInterstitial call. The load listener's onAdHidden also notifies
     * it, beside the callback passed to the load.
     */
    private var interstitialCallback:InterstitialCallback?=null
    private var bannerRetryState=2
    private var interstitialRetryState=2
    /**
     * Time in milliseconds of the most recent successful native load, from either native loader. 0
     * means none has loaded yet, which keeps preloadNativeAd's expiry test from firing.
     */
    private var lastNativeLoadTime=0L
    /**
     * Weak, so the view of a preloaded native ad can be collected when nothing else holds it. A
     * cleared reference counts as "no cached ad" in preloadNativeAd and showNativeAd.
     */
    private var cachedNativeView: WeakReference<MaxNativeAdView>? = null
    /**
     * The preloaded ad (a load with no container), shared by loadNativeAd and loadRankingNativeAd.
     * Whichever preloads last destroys and replaces the other's ad.
     */
    private var loadedNativeAd:MaxAd?=null
    var enabled=false
    // Forms the callers use besides the ones below.
    val instance: TopOnAdManager get() = this
    interface InterstitialAdCallback : InterstitialCallback
    /**
     * Same as loadInterstitial. The load outcome reaches the callback through onAdLoaded or
     * onAdLoadFailed.
     */
    fun loadAd(activity: Activity, adUnitId: String?, scenarioId: String, callback: InterstitialCallback?) = loadInterstitial(activity, adUnitId, scenarioId, callback)
    /**
     * Starts the SDK. Ads can be loaded afterwards, but initSdk catches and prints its own
     * exceptions, so a failed start is not reported to the caller.
     */
    fun init(context: Application){

        initSdk(context)
    }

    /**
     * Returns true only if a rewarded ad is loaded. Otherwise it asks the existing ad object to
     * load again and returns false, so a caller can poll this until it turns true. If no rewarded
     * ad object exists yet, it returns false and starts nothing.
     */
    fun ensureRewardedReady(): Boolean {
        return if (rewardedAd?.isReady == true) true else {
            rewardedAd?.loadAd(); false
        }
    }

    /**
     * Pure check with no side effect. Unlike ensureRewardedReady it never starts a reload.
     */
    fun isRewardedReady(): Boolean {
        return rewardedAd?.isReady == true
    }

    /**
     * Same pattern as ensureRewardedReady, for the interstitial object: true if ready, otherwise a
     * reload on the existing object and false.
     */
    fun ensureInterstitialReady(): Boolean {
        return if (interstitialAd?.isReady == true) true else {
            interstitialAd?.loadAd(); false
        }
    }

    fun isInterstitialReady(): Boolean {
        return interstitialAd?.isReady == true
    }

    /**
     * Builds an initialization config from the SDK key and the MAX mediation provider, starts the
     * SDK asynchronously, then applies settings and the user id. Any exception is printed and
     * swallowed, so init never throws to its caller.
     */
    private fun initSdk(application: Application){
        try {
            val initConfig = AppLovinSdkInitializationConfiguration
                .builder(
                    "YOUR_APPLOVIN_SDK_KEY",
                    application)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build()
            // The lambda runs only when initialization completes, so the app-open manager is
            // created after the SDK is ready, not during this call.
            AppLovinSdk.getInstance(application).initialize(initConfig){
                config: AppLovinSdkConfiguration ->
                // AppLovin SDK is initialized, start loading ads
               initAppOpenManager(application,config)
            }
            // These settings are applied right after initialize is requested, without waiting for
            // the completion lambda above.
            AppLovinSdk.getInstance(application).settings.setVerboseLogging(false)
            //设置用户Id
            val appConfig=AppStorage.getAppConfig()
            val userId=appConfig.uid
            // A null uid leaves the SDK's user identifier untouched. updateUserIdentifier repeats
            // this step when it is called again.
            if (userId!=null){
                AppLovinSdk.getInstance(application).settings.userIdentifier = userId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Stores a new AppOpenManager on APP, replacing any earlier one, so other code can reach it,
     * then starts its first load.
     */
    private fun initAppOpenManager(application: Application,config: AppLovinSdkConfiguration) {
            APP.appOpenManager = AppOpenManager(application)
             APP.appOpenManager?.loadAd()

    }

    /**
     * Implemented by callers of showRewardedAd. onUserRewarded gets JSON with revenue, dspId,
     * dspName, amount and label. onRewardDisplayFailed gets code and message, or an empty object
     * when the ad was not ready or there was no network.
     */
    interface RewardShowCallback {
        fun onUserRewarded(data: JSONObject)
        fun onRewardDisplayFailed(data: JSONObject)
        fun onRewardClosed(ad: AdObject)
        fun onAdClicked()
    }
    /**
     * onAdLoaded is always called with 0 and an empty message. onAdLoadFailed gets -1 and a JSON
     * string holding the MAX error code and message, and only after the retry chain is exhausted.
     */
    interface InterstitialCallback {
        fun onInterstitialAdShow(ad: JSONObject)
        fun onAdLoaded(code: Int,message:String)
        @Throws(JSONException::class)
        fun onAdLoadFailed(code: Int,message:String)
        fun onInterstitialAdClose(ad: AdObject)
        fun onInterstitialAdClicked()
        fun onInterstitialAdVideoError()
    }
    /**
     * Load-only counterpart for rewarded ads, with the same 0 or -1 codes as InterstitialCallback.
     */
    interface RewardLoadCallback{
        fun onAdLoaded(code: Int,message: String)
        @Throws(JSONException::class)
        fun onAdLoadFailed(code: Int,message: String)
    }
    interface BannerCallback{}

    /**
     * Fire-and-forget load: results are logged and tracked but nobody is told. scenarioId defaults
     * to empty.
     */
    fun loadInterstitialWithoutCallback(activity : Activity,placementId: String, scenarioId:String=""){
        loadInterstitial(activity, placementId, scenarioId, null);
    }

    /**
     * Creates a new interstitial object, replaces the interstitialAd field with it, and loads it.
     * retryCount sets how many more attempts follow a failure. For example, with 2, a failure
     * retries the same unit with 1. A failure there retries the fallback unit with 0, and a
     * failure on that reports onAdLoadFailed. The public entry points pass 0, so their first
     * failure is reported at once.
     */
    private fun loadInterstitialWithRetry(activity : Activity,adUnitId: String?,retryCount:Int, interstitialCallback:InterstitialCallback?) {
        try {
            LogUtils.d( "开始加载插屏广告");
            val originalAdUnitId=adUnitId
            // An empty or null id falls back to the default interstitial unit. originalAdUnitId
            // keeps the raw value, so a retry of the same unit falls back the same way again.
            val finalAdUnitId =if (TextUtils.isEmpty(originalAdUnitId)) "YOUR_INTERSTITIAL_AD_UNIT_ID" else originalAdUnitId;
            // Resolves the game for event tracking. It uses the current applet's entry in
            // GameCacheConfig, otherwise GameCache.getGame(). Any exception leaves game null, and
            // the events are then sent with null code and title.
            var game:GamesBean?=null
            try {
                val appid = FinAppClient.appletApiManager.getCurrentAppletId();
                if (appid != null) {
                    game = GameCacheConfig.cache.get(appid);
                }
                if (appid == null || game == null) {
                    game = GameCache.getGame();
                }
            } catch (e: Exception) {
                e.printStackTrace();
            }
            // A new object on every call, so the ready checks and showInterstitial always see the
            // most recently started load.
            interstitialAd = MaxInterstitialAd(finalAdUnitId, activity)
            interstitialAd?.setListener(object: MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    LogUtils.d("加载插屏广告成功 剩余重试次数"+retryCount,"onAdLoaded");
                    trackAdRequest("ad_request","interstitial",true)
                    interstitialCallback?.onAdLoaded(0,"")

                }

                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtils.d( "加载插屏广告","onAdDisplayed")
                    EventTracker.trackAdEvent("ad_impression_success","interstitial",game?.code,game?.game_title)
                    interstitialCallback?.onInterstitialAdShow(JSONObject())
                }

                override fun onAdHidden(ad: MaxAd) {
                    LogUtils.d("加载插屏广告","onAdHidden","NetworkName:"+ad.networkName);
                    // Reloads the same object right after it closes, so the next
                    // ensureInterstitialReady or showInterstitial can find it ready.
                    interstitialAd?.loadAd()
                    interstitialCallback?.onInterstitialAdClose(AdObject(ad.networkName))
                    // Both the load-time callback and the one stored by showInterstitial are told
                    // the ad closed. When they are the same object, it hears this twice.
                    TopOnAdManager.interstitialCallback?.onInterstitialAdClose(AdObject(ad.networkName))
                }

                override fun onAdClicked(ad: MaxAd) {
                    LogUtils.d("加载插屏广告","onAdClicked");
                    interstitialCallback?.onInterstitialAdClicked()
                }

                // Every failed attempt is tracked and logged with its code and message, and then
                // the retry countdown decides what happens next.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    trackAdRequest("ad_request","interstitial",false)
                    LogUtils.e("加载插屏广告 失败 onAdLoadFailed","error:"+adUnitId +" code:"+error.code+" message:"+error.message)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"loadInterstitial",infoData)
                    // 1 means one attempt is left, and it goes to the fallback unit. 0 means this
                    // was the last attempt, so the caller is told. Any other value retries the
                    // original unit with one fewer, or, for negatives, jumps straight to a final
                    // fallback attempt.
                    when(retryCount){
                        1->{
                            interstitialRetryState=0
                            LogUtils.e( "加载插屏失败，还剩重试：" + 1 + "次，开始重试");
                            loadInterstitialWithRetry(activity, "YOUR_INTERSTITIAL_FALLBACK_AD_UNIT_ID", 0, interstitialCallback);
                        }
                        0->{
                            LogUtils.e( "加载插屏广告失败，还剩重试：" + 0 + "次，进行回调");
                            interstitialRetryState=2
                            val json=JSONObject()
                            json.put("code",error.code)
                            json.put("message",error.message)
                            // The error code and message travel inside the JSON string, while the
                            // numeric argument is always -1.
                            interstitialCallback?.onAdLoadFailed(-1,json.toString())
                        }
                        else->{
                            interstitialRetryState=1
                            // Only reachable with a negative count. The fallback is tried once
                            // with 0, so the chain still ends.
                            if (retryCount<1){
                                LogUtils.e( "加载插屏失败，还剩重试：" + retryCount + "次，不应该发生的，进行最后一次重试");
                                loadInterstitialWithRetry(activity, "YOUR_INTERSTITIAL_FALLBACK_AD_UNIT_ID", 0, interstitialCallback);
                            }else{
                                LogUtils.e( "加载插屏失败，还剩重试：" + retryCount + "次，开始重试");
                                loadInterstitialWithRetry(activity, originalAdUnitId, retryCount - 1, interstitialCallback);
                            }
                        }
                    }
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    LogUtils.d("加载插屏广告","onAdDisplayFailed")
                    EventTracker.trackAdEvent("ad_impression_faild","interstitial",game?.code,game?.game_title)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"showInterstitial",infoData)
                    interstitialCallback?.onInterstitialAdVideoError()
                }

            })
            // Returns before the load finishes. The outcome arrives later through the listener
            // above, which is why retries start from inside it.
            interstitialAd?.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the retry chain at 0, so a single attempt is made and a failure is reported straight
     * away. scenarioId is not passed on to the load.
     */
    fun loadInterstitial(activity: Activity,
        adUnitId:String?,
        scenarioId:String,
        callback:InterstitialCallback?){
        loadInterstitialWithRetry(activity,adUnitId,0,callback)
    }

    /**
     * Same as loadInterstitial for rewarded ads: one attempt starting at 0, and the scenarioId
     * argument is not used for the load.
     */
    fun loadRewardedAd(activity: Activity,
        placementId:String,
        scenarioId:String,
        callback:RewardLoadCallback?){
        loadRewardedWithRetry(activity,placementId,0,callback)
    }

    /**
     * Rewarded counterpart of loadInterstitialWithRetry, with the same countdown. Reward, close
     * and display-failure events from this listener go to the rewardCallback field set by
     * showRewardedAd, not to the load callback.
     */
    private fun loadRewardedWithRetry(activity: Activity,
                                      adUnitId:String?,
                                      retryCount:Int,
                                      callback:RewardLoadCallback?){
        try {
            LogUtils.d( "开始加载激励视频广告")
            val originalAdUnitId=adUnitId
            val finalAdUnitId =if (TextUtils.isEmpty(originalAdUnitId)) "YOUR_REWARDED_AD_UNIT_ID" else originalAdUnitId;
            var game:GamesBean?=null
            try {
                val appid = FinAppClient.appletApiManager.getCurrentAppletId();
                if (appid != null) {
                    game = GameCacheConfig.cache.get(appid);
                }
                if (appid == null || game == null) {
                    game = GameCache.getGame();
                }

            } catch (e: Exception) {
                e.printStackTrace();
            }
            // The result replaces rewardedAd, so the ready checks and showRewardedAd refer to the
            // ad unit of the latest load.
            rewardedAd = MaxRewardedAd.getInstance(finalAdUnitId, activity)
            rewardedAd?.setListener(object :MaxRewardedAdListener{
                override fun onAdLoaded(ad: MaxAd) {
                    LogUtils.d("加载激励视频成功 剩余重试次数"+retryCount,
                        "networkPlacement:"+ad.networkPlacement+" networkName:"+ad.networkName+" placement:"+ad.placement);
                    trackAdRequest("ad_request","reward",true)
                    callback?.onAdLoaded(0,"")
                    }

                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtils.d( "激励视频",
                    "onAdDisplayednetworkPlacement:"+ad.networkPlacement+" networkName:"+ad.networkName+" placement:"+ad.placement)
                    EventTracker.trackAdEvent("ad_impression_success","reward",game?.code,game?.game_title)
                }

                override fun onAdHidden(ad: MaxAd) {
                    LogUtils.d("激励视频 onAdHidden","networkPlacement:"+ad.networkPlacement+" networkName:"+ad.networkName+" placement:"+ad.placement);
                    // Starts the next load as soon as the ad closes, so a following show can find
                    // it ready.
                    rewardedAd?.loadAd()
                    rewardCallback?.onRewardClosed(AdObject(ad.networkName))
                }

                override fun onAdClicked(ad: MaxAd) {
                    LogUtils.d( "激励视频","onAdClicked");
                }

                // After a show fails, the ad is reloaded here before the caller is told, so a
                // later retry by the caller may find it ready again.
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    LogUtils.d("显示激励视频广告失败！！！","onAdDisplayFailed")
                    EventTracker.trackAdEvent("ad_impression_faild","reward",game?.code,game?.game_title)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"showReward",infoData)
                    rewardedAd?.loadAd()
                    val json=JSONObject()
                    json.put("code",error.code)
                    json.put("message",error.message)
                    rewardCallback?.onRewardDisplayFailed(json)
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    LogUtils.e("加载激励视频失败 onAdLoadFailed","error:"+adUnitId +" code:"+error.code+" message:"+error.message)
                    trackAdRequest("ad_request","reward",false)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"loadReward",infoData)
                    // Same countdown as the interstitial handler: 1 goes to the fallback unit with
                    // 0, 0 reports -1 with an error JSON, larger values retry the original unit
                    // with one fewer, and negatives go once to the fallback.
                    when(retryCount){
                        1->{
                            rewardRetryState=0
                            LogUtils.e( "加载激励视频失败，还剩重试：" + 1 + "次，开始重试");
                            loadRewardedWithRetry(activity, "YOUR_REWARDED_FALLBACK_AD_UNIT_ID", 0, callback);
                        }
                        0->{
                            LogUtils.e("加载激励视频失败，还剩重试：" + 0 + "次，进行回调");
                            rewardRetryState=2
                            val json=JSONObject()
                            json.put("code",error.code)
                            json.put("message",error.message)
                            callback?.onAdLoadFailed(-1,json.toString())
                        }
                        else-> {
                            rewardRetryState=1
                            if (retryCount < 1) {
                                LogUtils.e("加载激励视频失败，还剩重试：" + retryCount + "次，不应该发生的，进行最后一次重试");
                                loadRewardedWithRetry(activity, "YOUR_REWARDED_FALLBACK_AD_UNIT_ID", 0, callback);
                            } else {
                                LogUtils.e("加载激励视频失败，还剩重试：" + retryCount + "次，开始重试");
                                loadRewardedWithRetry(activity, originalAdUnitId, retryCount - 1, callback);
                            }
                        }
                    }
                }

                // The caller gets whatever fields could be read. If a put throws, the JSON is
                // still delivered with the fields added before the failure.
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    LogUtils.d( "initReward","onUserRewarded");
                    val json=JSONObject()
                    try {
                        json.put("revenue",ad.revenue)
                        json.put("dspId",ad.dspId)
                        json.put("dspName",ad.dspName)
                        json.put("amount",reward.amount)
                        json.put("label",reward.label)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    EventTracker.trackAdEvent("ad_impression_finish","reward",game?.code,game?.game_title)
                    rewardCallback?.onUserRewarded(json)
                }

            })
            rewardedAd?.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Adds an MREC ad view to the given FrameLayout, loads it, and returns it so the caller can
     * keep or destroy it. It starts with 0 retries. scale and callback are passed along but not
     * used in the shown code.
     */
    fun showBanner(context: Context,
                   adUnitId: String,
                   scenId: String,
                   frameLayout: FrameLayout,
                   scale:Float?=null,
                   callback: BannerCallback?=null):MaxAdView{
        return createBannerView(context,adUnitId, scenId,frameLayout,scale,0,callback)
    }
    /**
     * yuJiaZai is the banner retry countdown. With 0 a failure is only tracked. With 1 it falls
     * back to the fallback unit. With a larger value it retries the same unit with one fewer. Each
     * retry builds and adds another view to the same container and passes a null callback.
     */
    private fun createBannerView(context: Context,
                                 adUnitId: String?,
                                 scenId: String?,
                                 fl: FrameLayout,
                                 scale:Float?,
                                 yuJiaZai:Int,
                                 callback: BannerCallback?):MaxAdView{

        val originalAdUnitId=adUnitId
        val finalAdUnitId =if (TextUtils.isEmpty(originalAdUnitId)) "YOUR_BANNER_AD_UNIT_ID" else originalAdUnitId;
        // MREC is a fixed-format medium rectangle, which the 250dp height set on load matches.
        val adView = MaxAdView(finalAdUnitId, MaxAdFormat.MREC, context)
        try {


            // Auto refresh follows the container's attachment: it runs while the container is in a
            // window and stops when it is removed. Each call adds one more such listener to the
            // container.
            fl.addOnAttachStateChangeListener(object :View.OnAttachStateChangeListener{
                override fun onViewAttachedToWindow(v: View) {
                    adView.startAutoRefresh()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    adView.stopAutoRefresh()
                }

            })

            // The scenario id becomes the MAX placement, so reporting is split by screen. It also
            // picks the width rule on load.
            adView.setPlacement(scenId)
            adView.setListener(object : MaxAdViewAdListener {
                // Sizes the view only once an ad has loaded. Before that it keeps the default
                // layout params it got from addView.
                override fun onAdLoaded(ad: MaxAd) {

                        trackAdRequest("ad_request","banner",true)
                    val screenWidth=context.applicationContext.resources.displayMetrics.widthPixels
                    // For scenId "cate" the width is the screen width minus 16dp, otherwise the
                    // full screen width. On a 1080px-wide screen where 16dp is 48px, a "cate"
                    // banner is 1032px wide.
                    val width=if (scenId== "cate")  screenWidth- DensityUtils.dp(context,16)else screenWidth
                    val height=DensityUtils.dp(context,250)
                    val layoutParams = FrameLayout.LayoutParams(
                        width,
                        height
                    )
                    layoutParams.bottomMargin = DensityUtils.dp(context, 8)
                    adView.layoutParams = layoutParams
                    LogUtils.d("banner广告加载成功","onAdLoaded "+finalAdUnitId)
                }
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    LogUtils.e("banner广告加载失败！！！"+adUnitId,"onAdLoadFailed",error.code,error.message)
                    try {
                        val infoData=HashMap<String,Any>()
                        infoData["code"]=error.code
                        infoData["message"]=error.message ?: ""
                        EventTracker.logFirebaseEvent(APP.context,"loadBanner",infoData)
                        // Only the final failure, yuJiaZai 0, records a failed ad_request.
                        // Intermediate failures log the error event and start another attempt.
                        if (yuJiaZai==1){
                            LogUtils.d( "banner广告加载失败 还剩"+yuJiaZai+"次，请求兜底广告单元")
                            createBannerView(context,"YOUR_BANNER_FALLBACK_AD_UNIT_ID",scenId,fl,scale,0,null)
                        }else if (yuJiaZai==0){
                            trackAdRequest("ad_request","banner",false)
                        }else if (yuJiaZai>0){
                            LogUtils.d( "banner广告加载失败 还剩"+yuJiaZai+"次，再次请求重试")
                            createBannerView(context,originalAdUnitId,scenId,fl,scale,yuJiaZai-1,null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtils.d("banner广告显示","onAdDisplayed "+finalAdUnitId)
                    EventTracker.trackAdEvent("ad_impression_success","banner","","")
                }
                override fun onAdHidden(ad: MaxAd) { LogUtils.d("banner广告","onAdHidden")}
                override fun onAdClicked(ad: MaxAd) { LogUtils.d("banner广告","onAdClicked") }
                override fun onAdExpanded(ad: MaxAd) {
                    LogUtils.d("banner广告","onAdExpanded")
                }

                override fun onAdCollapsed(ad: MaxAd) {
                    LogUtils.d("banner广告","onAdCollapsed")
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    LogUtils.d("banner广告显示失败！！！","onAdDisplayFailed")
                    try {

                        EventTracker.trackAdEvent("ad_impression_faild","banner","","")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })
            // The view is added to the container before loading, so the attach listener and the
            // size change in onAdLoaded act on a view that is already in place.
            fl.addView(adView)
            adView.loadAd()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Returned even if setup threw, so the caller always gets a view.
        return adView
    }
    /**
     * With a container, the loaded native ad goes into it at once. With a null container, the ad
     * is kept as the preload and its view is cached weakly for showNativeAd. An empty ad unit id
     * uses the default native unit.
     */
    private fun loadNativeAd(context: Context, adUnitId:String, scenId: String, fl: FrameLayout?){
        val originalAdUnitId=adUnitId
        val finalAdUnitId =if (TextUtils.isEmpty(originalAdUnitId)) "YOUR_NATIVE_AD_UNIT_ID" else originalAdUnitId;
        var game:GamesBean?=null
        try {
            val appid = FinAppClient.appletApiManager.getCurrentAppletId();
            if (appid != null) {
                game = GameCacheConfig.cache.get(appid);
            }
            if (appid == null || game == null) {
                game = GameCache.getGame();
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }
        val nativeAdLoader = MaxNativeAdLoader(finalAdUnitId, context)
        nativeAdLoader.setPlacement(scenId)
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                LogUtils.d("加载原生广告成功","onNativeAdLoaded")
                try {

                        // The previous preloaded ad is destroyed before it is replaced, so only
                        // one is held at a time; an ad placed in a container is not held.
                        if (fl==null&&loadedNativeAd!=null){
                            nativeAdLoader.destroy(loadedNativeAd)
                        }
                        // Updated for both preloads and direct loads, so any successful native
                        // load resets the 30-second expiry that preloadNativeAd checks.
                        lastNativeLoadTime=System.currentTimeMillis()
                        if (fl==null) loadedNativeAd=ad
                    if (fl!=null){
                                fl.visibility = View.VISIBLE
                                fl.removeAllViews()
                                fl.addView(maxNativeAdView)
                        EventTracker.trackAdEvent("ad_impression_success","native",game?.code,game?.game_title)
                    }else{
                        // Only the weak reference is held. If the view is collected before use,
                        // showNativeAd treats the preload as missing and loads again.
                        cachedNativeView=WeakReference(maxNativeAdView)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                try {
                    LogUtils.e("加载原生广告失败 onNativeAdLoadFailed",error.code,error.message);
                    EventTracker.trackAdEvent("ad_impression_faild","native",game?.code,game?.game_title)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onNativeAdClicked(ad: MaxAd) {
                LogUtils.e("点击原生广告 onNativeAdClicked",ad.networkName,ad.placement)
            }
        })
        // The loader fills this prebuilt view when the ad arrives, using the layout_native_ad
        // bindings.
        val binder = buildNativeAdView(context)
        val mediaViewGroup = binder.findViewById<FrameLayout>(R.id.media_view_container)
        // The target media height keeps a 300:250 ratio of the screen width. For example, a
        // 1080px-wide screen gives 1080*250/300 = 900px.
        val viewHeight=(ScreenUtils.getScreenWidth()*250f/300).toInt()
        // Runs on every layout pass of the media container, so the height cap is applied again
        // whenever the media content lays out taller.
        mediaViewGroup.viewTreeObserver.addOnGlobalLayoutListener {
            adjustNativeHeight(mediaViewGroup, viewHeight)
        }
        // Passing the view makes the loader render into it, which is the view that arrives later
        // in onNativeAdLoaded.
        nativeAdLoader.loadAd(binder)
    }
    /**
     * Caps the group's height at targetHeight and never enlarges it. A 1200px container with a
     * 900px target is set to 900, while a 700px one is left as is.
     */
    private fun adjustNativeHeight(
        viewGroup: FrameLayout,
        targetHeight: Int
    ) {
        val currentHeight = viewGroup.height
        if (currentHeight > targetHeight) {
            val layoutParams = viewGroup.layoutParams
            layoutParams.height = targetHeight
            viewGroup.requestLayout()
        }
    }

    /**
     * Same preload or place-in-container flow as loadNativeAd, with the ranking layout and no
     * media height cap. It shares loadedNativeAd, cachedNativeView and lastNativeLoadTime with it.
     */
    fun loadRankingNativeAd(context: Context, adUnitId:String, scenId: String, fl: FrameLayout?){
        val finalAdUnitId =if (TextUtils.isEmpty(adUnitId)) "YOUR_NATIVE_AD_UNIT_ID" else adUnitId
        val nativeAdLoader = MaxNativeAdLoader(finalAdUnitId, context)
        nativeAdLoader.setPlacement(scenId)
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                LogUtils.d("加载ranking原生广告成功","onNativeAdLoaded")
                try {
                    if (fl==null&&loadedNativeAd!=null){
                        nativeAdLoader.destroy(loadedNativeAd)
                    }
                    lastNativeLoadTime=System.currentTimeMillis()
                    if (fl==null) loadedNativeAd=ad
                    if (fl!=null){
                        fl.visibility = View.VISIBLE
                        fl.removeAllViews()
                        fl.addView(maxNativeAdView)
                        // No game lookup is done here, so the impression event carries empty code
                        // and title.
                        EventTracker.trackAdEvent("ad_impression_success","native","","")
                    }else{
                        cachedNativeView=WeakReference(maxNativeAdView)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                try {
                    LogUtils.e("加载ranking原生广告失败 onNativeAdLoadFailed",error.code,error.message)
                    EventTracker.trackAdEvent("ad_impression_faild","native","","")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onNativeAdClicked(ad: MaxAd) {
                LogUtils.e("点击ranking原生广告 onNativeAdClicked",ad.networkName,ad.placement)
            }
        })
        // Renders into the ranking layout built by buildRankingNativeAdView.
        nativeAdLoader.loadAd(buildRankingNativeAdView(context))
    }

    /**
     * Maps the ids in layout_native_ad to the MAX native asset slots. Those ids must exist in that
     * layout for the binder to fill them.
     */
    private fun buildNativeAdView(context: Context): MaxNativeAdView {
        val binder=MaxNativeAdViewBinder.Builder(R.layout.layout_native_ad)
            .setTitleTextViewId(R.id.ad_title)
            .setBodyTextViewId(R.id.text_ad_body)
            .setStarRatingContentViewGroupId(R.id.rating_view)
            .setAdvertiserTextViewId(R.id.text_ad_advertiser)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setOptionsContentViewGroupId(R.id.ad_options_view)
            .setCallToActionButtonId(R.id.cta_button)
            .build()
        return MaxNativeAdView(binder,context)
    }
    /**
     * Same id mapping as buildNativeAdView but inflated from layout_native_ranking_ad, so both
     * layouts must declare the same view ids.
     */
    private fun buildRankingNativeAdView(context: Context): MaxNativeAdView {
        val binder=MaxNativeAdViewBinder.Builder(R.layout.layout_native_ranking_ad)
            .setTitleTextViewId(R.id.ad_title)
            .setBodyTextViewId(R.id.text_ad_body)
            .setStarRatingContentViewGroupId(R.id.rating_view)
            .setAdvertiserTextViewId(R.id.text_ad_advertiser)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setOptionsContentViewGroupId(R.id.ad_options_view)
            .setCallToActionButtonId(R.id.cta_button)
            .build()
        return MaxNativeAdView(binder,context)
    }
    /**
     * Starts a background native preload when it is asked for and none is cached, or when the last
     * native load is more than 30 seconds old. The new ad replaces loadedNativeAd once it arrives.
     */
    fun preloadNativeAd(create:Boolean=false){
        LogUtils.d("预加载下一个")
        // A cleared or never-set weak reference counts as expired. A held view counts as not
        // expired, even if it is already on screen.
        val isExpired=if (cachedNativeView?.get()==null) true else false
            // && binds tighter than ||, so with create false only the age test can trigger. For
            // example, a last load 45000 ms ago reloads, while lastNativeLoadTime 0 never reloads
            // this way.
            if (create&&isExpired
                ||(lastNativeLoadTime!=0L&&System.currentTimeMillis()-lastNativeLoadTime>30000))
            {
                //如果没有广告，就加载，或者有广告过期
                // A cached ad that showNativeAd put on screen is let go, not destroyed by the load.
                if (cachedNativeView?.get()?.parent!=null) loadedNativeAd=null
                // Dropping the view now means showNativeAd will not hand out the old ad while the
                // new one is loading.
                cachedNativeView?.clear()
                // Uses the application context, the default native unit and no container, so the
                // result is stored as the new preload.
                loadNativeAd(APP.context,  "", "", null)
            }
    }
    /**
     * Shows the loaded rewarded ad when it is ready and the device is online, reporting every
     * event to the given callback. Otherwise it reports a display failure at once. placementId is
     * not used.
     */
    fun showRewardedAd(activity: Activity,
        placementId:String,
        scenarioId: String,
        rewardCallback: RewardShowCallback?
    ){
        val rewardCallback=rewardCallback
        // Also stored in the field, which the listener from loadRewardedWithRetry reads if it is
        // still the one attached.
        this.rewardCallback=rewardCallback
        var game:GamesBean?=null
        try {
            val appid = FinAppClient.appletApiManager.getCurrentAppletId();
            if (appid != null) {
                game = GameCacheConfig.cache.get(appid);
            }
            if (appid == null || game == null) {
                game = GameCache.getGame();
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }
        // Both conditions are required. A missing ad object counts as not ready.
        if (rewardedAd?.isReady==true&&NetworkUtils.isConnected()){
            // setListener replaces the load listener, so from now on load results for this object
            // reach the empty onAdLoaded below and no longer reach the load callback.
            rewardedAd?.setListener(object :MaxRewardedAdListener{
                override fun onAdClicked(ad: MaxAd) {
                    LogUtils.d( "showReward","onAdClicked")
                    rewardCallback?.onAdClicked()
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    LogUtils.d( "showReward","onAdDisplayFailed"+error.code+"#"+error.message)
                    EventTracker.trackAdEvent("ad_impression_faild","reward",game?.code,game?.game_title)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"showReward",infoData)
                    val json=JSONObject()
                    json.put("code",error.code)
                    json.put("message",error.message)
                    rewardCallback?.onRewardDisplayFailed(json)
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtils.e("showReward","onAdDisplayed",
                        "networkPlacement:"+ad.networkPlacement+" networkName:"+ad.networkName+" placement:"+ad.placement)
                    EventTracker.trackAdEvent("ad_impression_success","reward",game?.code,game?.game_title)
                }

                override fun onAdHidden(ad: MaxAd) {
                    LogUtils.d("showReward",
                        "onAdHidden",
                        "networkPlacement:"+ad.networkPlacement+" networkName:"+ad.networkName+" placement:"+ad.placement
                    );
                    // Starts the next load on close. Its result reaches this listener, which only
                    // logs failures.
                    rewardedAd?.loadAd()
                    rewardCallback?.onRewardClosed(AdObject(ad.networkName))
                }

                // Intentionally empty: a load finishing after a show has no one to notify.
                override fun onAdLoaded(ad: MaxAd) {

                    }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    LogUtils.e("showReward onAdLoadFailed","error:"+adUnitId +" code:"+error.code+" message:"+error.message)

                }

                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    LogUtils.d("showReward","onUserRewarded")
                    val json=JSONObject()
                    try {
                        json.put("revenue",ad.revenue)
                        json.put("dspId",ad.dspId)
                        json.put("dspName",ad.dspName)
                        json.put("amount",reward.amount)
                        json.put("label",reward.label)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    EventTracker.trackAdEvent("ad_impression_finish","reward",game?.code,game?.game_title)
                    rewardCallback?.onUserRewarded(json)
                }
            })
                // The scenario id is passed as the MAX placement for this impression.
                rewardedAd?.showAd(scenarioId,activity)
        }else{
            // An empty JSON marks "not ready or offline", which is different from a real display
            // failure that carries code and message. No reload is started here.
            rewardCallback?.onRewardDisplayFailed(JSONObject())
        }
    }

    /**
     * Interstitial counterpart of showRewardedAd. It shows when the ad is ready and the device is
     * online, and otherwise reports onInterstitialAdVideoError. placementId is not used.
     */
    fun showInterstitial(activity: Activity, 
        placementId:String,
        scenarioId: String,
        interstitialCallback: InterstitialCallback?
    ){
        val interstitialCallback=interstitialCallback
        this.interstitialCallback=interstitialCallback
        var game:GamesBean?=null
        try {
            val appid = FinAppClient.appletApiManager.getCurrentAppletId();
            if (appid != null) {
                game = GameCacheConfig.cache.get(appid);
            }
            if (appid == null || game == null) {
                game = GameCache.getGame();
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
        if (interstitialAd?.isReady==true&&NetworkUtils.isConnected()){
            // The ad is shown first, and then the listener is replaced. Events after this point
            // reach the callback through the listener below.
            interstitialAd?.showAd(scenarioId,activity)
            interstitialAd?.setListener(object : MaxAdListener{
                override fun onAdLoaded(ad: MaxAd) {
                    LogUtils.d( "initInterstitial","onAdLoaded");
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtils.d("initInterstitial","onAdDisplayed");
                    EventTracker.trackAdEvent("ad_impression_success","interstitial",game?.code,game?.game_title)
                    // Unlike the load listener, which sends an empty object, the show callback
                    // gets revenue and DSP details.
                    val json=JSONObject()
                        json.put("revenue",ad.revenue)
                        json.put("dspId",ad.dspId)
                        json.put("dspName",ad.dspName)
                        interstitialCallback?.onInterstitialAdShow(json)
                }

                override fun onAdHidden(ad: MaxAd) {
                    LogUtils.d("initInterstitial","onAdHidden","NetworkName:"+ad.networkName);
                    // Reloads the same object on close. Its result reaches this listener's
                    // onAdLoaded, which only logs.
                    interstitialAd?.loadAd()
                    interstitialCallback?.onInterstitialAdClose(AdObject(ad.networkName))
                }

                override fun onAdClicked(ad: MaxAd) {
                    LogUtils.d( "initInterstitial","onAdClicked");
                    interstitialCallback?.onInterstitialAdClicked()

                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    LogUtils.d("initInterstitial","onAdLoadFailed");

                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    LogUtils.d("initInterstitial","onAdDisplayFailed");

                    EventTracker.trackAdEvent("ad_impression_faild","interstitial",game?.code,game?.game_title)
                    val infoData=HashMap<String,Any>()
                    infoData["code"]=error.code
                    infoData["message"]=error.message ?: ""
                    EventTracker.logFirebaseEvent(APP.context,"showInterstitial",infoData)
                    interstitialCallback?.onInterstitialAdVideoError()
                }

            })
        }else{
            // The not-ready case uses the same error callback as a real display failure, so
            // callers cannot tell them apart.
            interstitialCallback?.onInterstitialAdVideoError()
        }
    }

    /**
     * Moves the preloaded native view into the container when both the ad and its view still
     * exist. Otherwise it loads a new native ad directly into the container. The cached view is
     * not cleared, so a second call moves the same view to the new container.
     */
    fun showNativeAd(context: Context,
        adUnitId: String,
        scenId: String,
        nativeAdContainer: FrameLayout,
    ){
        //如果有加载好的，就直接使用
        val cachedView=cachedNativeView?.get()
        // Both are needed: loadedNativeAd can outlive its weakly held view, and the view alone is
        // no proof of a preload.
        if (loadedNativeAd!=null&&cachedView!=null){
            LogUtils.d("有预加载好的广告，直接加载")
            nativeAdContainer.removeAllViews()
            nativeAdContainer.visibility = View.VISIBLE
            nativeAdContainer.removeAllViews()
            (cachedView.parent as? ViewGroup)?.removeView(cachedView)
            nativeAdContainer.addView(cachedView)
        }else{
            LogUtils.d("没有预加载好的广告")
            // A direct load with a container does not touch loadedNativeAd, so the cached preload,
            // if any, is left in place.
            loadNativeAd(context,adUnitId,scenId,nativeAdContainer)
        }

    }
    /**
     * Sends one event with the ad type and a success flag. The load and banner listeners call it
     * once per attempt, and the banner also calls it once on its final failure.
     */
    fun trackAdRequest(eventName:String,adType:String,status:Boolean){
        val logEvent: MutableMap<String,String> = HashMap()
        logEvent["ad_type"]=adType
        // The failure value is the literal string "faild", spelled as in the impression events, so
        // reports must match that spelling.
        logEvent["status"]=if (status) "success" else "faild"//广告状态
        LogUtils.d( "eventName:"+eventName,
            "ad_type:"+adType,"status:"+status )
        EventTracker.trackEvent(eventName,logEvent)
    }
    /**
     * Repeats the user-id step of initSdk, so the SDK picks up the uid stored at the time of the
     * call. A null uid or any exception leaves the identifier as it was.
     */
    fun updateUserIdentifier(context: Context) {
        try {
            //设置用户Id
            val appConfig=AppStorage.getAppConfig()
            val userId=appConfig.uid
            if (userId!=null){
                AppLovinSdk.getInstance(context).settings.userIdentifier = userId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
