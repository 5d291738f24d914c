/*
 * Exposes three applet calls, loadAd, showAd and adIsReady, which turn a JSON request into
 * TopOnAdManager calls and answer through an ICallback. invoke dispatches by name. Each handler
 * first requires GameCacheConfig.googleMode and then picks a branch from the adStyle field, with
 * REWARD_AS_INTERSTITIAL folding Rewarded into the interstitial path. showAd stores its callback
 * in the shared callback field and starts AdActivity with a request code. The outcome comes back
 * through onActivityResult or through the LiveEventBus observers registered in apis(), while
 * loadAd and adIsReady answer on their own.
 */
package ad.api

import android.content.Context
import android.content.Intent
import app.util.TopOnAdManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.ui.activity.AdActivity
import com.games.yikegames.uitl.FinAppUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import app.config.GameCacheConfig
import org.json.JSONObject

/**
 * 小程序广告接口：loadAd、showAd、adIsReady
 */
class AdMainApi(context: Context) : BaseApi(context) {

    private val apiName = "AdMainApi"

    /**
     * Set by handleShowAd just before AdActivity starts; the LiveEventBus observers report to
     * whichever callback was stored last, and events that arrive while it is still null are
     * dropped.
     */
    private var callback: ICallback? = null
    /**
     * Request codes passed to AdActivity; onActivityResult acts only on results carrying one of
     * these two values.
     */
    private val REQUEST_CODE_REWARDED = 100
    private val REQUEST_CODE_INTERSTITIAL = 200

    // true = Rewarded 完全等同于 Interstitial；false = Rewarded 单独走 Rewarded 逻辑。
    private val REWARD_AS_INTERSTITIAL = true

    override fun apis(): Array<String> {
        // observeForever is not tied to a lifecycle, so these observers stay registered after
        // apis() returns, and each call to apis() adds another pair. The event string must be JSON
        // object text, otherwise the JSONObject constructor throws inside the observer.
        LiveEventBus.get<String>("event_reward_failure").observeForever {
            val info = JSONObject(it)
            callback?.onFail(info)
            LogUtils.d("AdMainApi LiveEventBus RESULT_CODE_FAIL", info)
        }

        LiveEventBus.get<String>("event_reward_success").observeForever {
            val info = JSONObject(it)
            callback?.onSuccess(info)
            LogUtils.d("AdMainApi LiveEventBus RESULT_CODE_SUCCESS", info)
        }
        // These three names are the only ones invoke acts on.
        return arrayOf("loadAd", "showAd", "adIsReady")
    }

    override fun invoke(api: String?, param: JSONObject?, callback: ICallback?) {
        // When callback is null the safe call does nothing, so a missing api name with no callback
        // ends silently.
        if (api == null || callback == null) {
            callback?.onFail()
            return
        }
        LogUtils.d("AdApi invoke", api)
        // An unknown api name or a null param falls through without calling the callback at all.
        when (api) {
            "loadAd" -> if (param != null) {
                handleLoadAd(param, callback)
            }

            "showAd" -> if (param != null) {
                handleShowAd(param, callback)
            }

            "adIsReady" -> if (param != null) {
                handleAdIsReady(param, callback)
            }
        }
    }

    /**
     * adIsReady - 检查广告是否准备好
     */
    private fun handleAdIsReady(param: JSONObject, callback: ICallback) {
        LogUtils.d("registerHandler adIsReady", param)
        // Outside googleMode every style reports failure, before adStyle is even read.
        if (!GameCacheConfig.googleMode) {
            callback.onFail(ApiResult.failure())
            return
        }

        val adStyle = param.optString("adStyle")
        // optString yields an empty string for a missing adStyle, which lands in the else branch.
        // While REWARD_AS_INTERSTITIAL is true the first branch is never taken; for example,
        // adStyle "rewarded" matches the second branch case-insensitively and asks
        // isInterstitialReady.
        val isReady = when {
            !REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true) -> {
                val ready = TopOnAdManager.instance.isRewardedReady()
                LogUtils.d("Rewarded adIsReady $ready")
                ready
            }
            adStyle.equals("Interstitial", ignoreCase = true) ||
                (REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true)) -> {
                val ready = TopOnAdManager.instance.isInterstitialReady()
                LogUtils.d("Interstitial adIsReady $ready")
                ready
            }
            else -> {
                LogUtils.e("adIsReady 样式 未知")
                callback.onFail(ApiResult.failure())
                // Returning here skips the ready check below, so exactly one callback fires for an
                // unknown style.
                return
            }
        }

        if (isReady) {
            callback.onSuccess(ApiResult.success())
        } else {
            callback.onFail(ApiResult.failure())
        }
    }

    /**
     * loadAd - 加载广告
     */
    private fun handleLoadAd(param: JSONObject, callback: ICallback) {
        try {
            LogUtils.d("registerHandler loadAd", param)
            // The top activity is fetched before the googleMode check but only used after it. With
            // googleMode off the caller gets ApiResult.failure(), while a missing activity gets
            // onFail with no payload.
            val activity = ActivityUtils.getTopActivity()
            if (!GameCacheConfig.googleMode) {
                callback.onFail(ApiResult.failure())
                return
            }

            if (activity == null) {
                callback.onFail()
                return
            }

            val adStyle = param.optString("adStyle")
            val adId = param.optString("adId")
            val scenarioId = param.optString("scenarioId")

            when {
                !REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true) -> {
                    val topOnAdId = adId.ifEmpty { "" }
                    // 传入回调直接获取结果
                    TopOnAdManager.instance.loadRewardedAd(
                        activity,
                        topOnAdId,
                        scenarioId,
                        object : TopOnAdManager.RewardLoadCallback {
                            // Success and failure both echo the requested ad id under result,
                            // together with TopOnAdManager's code; message is not forwarded.
                            override fun onAdLoaded(code: Int, message: String) {
                                val info = JSONObject().apply {
                                    put("result", topOnAdId)
                                    put("code", code)
                                }
                                callback.onSuccess(info)
                            }

                            override fun onAdLoadFailed(code: Int, message: String) {
                                val info = JSONObject().apply {
                                    put("result", topOnAdId)
                                    put("code", code)
                                }
                                callback.onFail(info)
                            }
                        }
                    )
                }

                adStyle.equals("Interstitial", ignoreCase = true) ||
                    (REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true)) -> {
                    val topOnAdId = adId.ifEmpty { "" }
                    TopOnAdManager.instance.loadInterstitial(
                        activity,
                        topOnAdId,
                        scenarioId,
                        object : TopOnAdManager.InterstitialCallback {
                            // loadAd only uses the load outcome; show, video error, click and
                            // close events are ignored here.
                            override fun onInterstitialAdShow(message: JSONObject) {
                            }

                            override fun onInterstitialAdVideoError() {}

                            override fun onInterstitialAdClicked() {}

                            override fun onAdLoaded(code: Int, message: String) {
                                // Unlike the failure path, the success payload starts from
                                // ApiResult.success() and adds result and code to it.
                                val info = ApiResult.success()
                                info.put("result", topOnAdId)
                                info.put("code", code)
                                callback.onSuccess(info)
                            }

                            override fun onInterstitialAdClose(adObject: AdObject) {}

                            override fun onAdLoadFailed(code: Int, message: String) {
                                val info = JSONObject().apply {
                                    put("result", topOnAdId)
                                    put("code", code)
                                }
                                callback.onFail(info)
                            }
                        }
                    )
                }

                // This branch calls no callback, so the caller gets no answer for Banner; any
                // other unmatched style behaves the same way.
                adStyle.equals("Banner", ignoreCase = true) -> {
                    // Banner 暂未支持
                    val bannerId = adId.ifEmpty { "" }
                }
            }
        } catch (e: Exception) {
            // An exception thrown before a callback fires is only printed, leaving the caller
            // without a result.
            e.printStackTrace()
        }
    }

    /**
     * showAd - 显示广告
     */
    private fun handleShowAd(param: JSONObject, callback: ICallback) {
        try {
            LogUtils.d("registerHandler showAd", param)
            val adStyle = param.optString("adStyle")
            val adId = param.optString("adId")
            val scenarioId = param.optString("scenarioId")

            // Unlike loadAd and adIsReady, the failure payload here also carries the requested
            // adId under result.
            if (!GameCacheConfig.googleMode) {
                callback.onFail(ApiResult.failure().apply { put("result", adId) })
                return
            }

            when {
                !REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true) -> {
                    // The ready check comes before the callback is stored, so a not-ready ad fails
                    // at once and leaves the previously stored callback in place.
                    if (!TopOnAdManager.instance.ensureRewardedReady()) {
                        LogUtils.e("Rewarded is not ready")
                        callback.onFail(ApiResult.failure().apply { put("result", adId) })
                        return
                    }
                    // Stored so that the LiveEventBus observers from apis() can report reward
                    // results to this caller; the same callback also goes to AdActivity with
                    // REQUEST_CODE_REWARDED.
                    this.callback = callback
                    AdActivity.launcher.startRewardedWithCallback(context, adId, scenarioId, callback, REQUEST_CODE_REWARDED)
                }

                adStyle.equals("Interstitial", ignoreCase = true) ||
                    (REWARD_AS_INTERSTITIAL && adStyle.equals("Rewarded", ignoreCase = true)) -> {
                    // Interstitial / Rewarded(等同Interstitial)
                    val topOnAdId = adId.ifEmpty { "" }
                    if (!TopOnAdManager.instance.ensureInterstitialReady()) {
                        LogUtils.e("Interstitial is not ready")
                        callback.onFail(ApiResult.failure().apply { put("result", topOnAdId) })
                        return
                    }
                    this.callback = callback
                    // A Rewarded request that reaches this branch also uses
                    // REQUEST_CODE_INTERSTITIAL. The result arrives later, through
                    // onActivityResult or through the event bus observers.
                    AdActivity.launcher.startInterstitialWithCallback(context, topOnAdId, scenarioId, callback, REQUEST_CODE_INTERSTITIAL)
                }

            }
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
        try {
            LogUtils.d("AdMainApi onActivityResult", requestCode, resultCode)
            // Results for any other request code are handled only by the base class call above.
            if (requestCode == REQUEST_CODE_REWARDED || requestCode == REQUEST_CODE_INTERSTITIAL) {
                // This is set before the data extra is parsed, so it changes even when parsing
                // throws.
                FinAppUtil.instance.runningApplets = 2
                val dataStr = intent?.getStringExtra("data")
                // The data extra must hold JSON object text; otherwise the constructor throws, the
                // catch below prints it, and no callback fires.
                val info = JSONObject(dataStr)
                // Result codes matching neither launcher value are ignored. This path reports to
                // the callback passed into onActivityResult, not to the stored field.
                if (resultCode == AdActivity.launcher.failureCode) {
                    callback?.onFail(info)
                    LogUtils.d("AdMainApi RESULT_CODE_FAIL", info)
                } else if (resultCode == AdActivity.launcher.successCode) {
                    callback?.onSuccess(info)
                    LogUtils.d("AdMainApi RESULT_CODE_SUCCESS", info)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
