/*
 * Shows one ad in an otherwise empty screen and hands the outcome back to whoever started it. The
 * companion's launch helpers put the ad style, ad id and scenario id into an intent and start this
 * activity for a result. `initView` reads those extras and passes a callback object to
 * `TopOnAdManager`. That callback reports success (500) or failure (-100) through `setResult` with
 * a JSON "data" extra and a `LiveEventBus` post. When the ad closes, the activity finishes after
 * 300 ms, and for some ad networks it brings the current applet's task back to the front. It also
 * follows app pause/resume events to drive applet timers, and on API 26 with a translucent window
 * it works around fixed screen orientation by reflection.
 */
package com.games.yikegames.ui.activity

import ad.api.ApiResult
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.binding.RootLayoutBaseBinding
import app.config.GameCacheConfig
import app.session.AppStorage
import app.util.TopOnAdManager
import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.logic.model.FinSAObject
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.FinAppUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale

class AdActivity : BaseActivity<RootLayoutBaseBinding>(R.layout.activity_ad) {

    /**
     * The intent keys, style names and result codes here are shared by the launch helpers and
     * `initView`, so both sides always use the same strings.
     */
    companion object {
        private val styleExtraKey = "ad_style"
        private val adIdExtraKey = "ad_id"
        private val scenarioIdExtraKey = "scenario_id"

        private val interstitialType = "Interstitial"
        private val rewardedType = "Rewarded"

        private val successResultCode = 500
        private val failureResultCode = -100

        // The forms ad/api/AdMainApi uses: AdActivity.launcher.startRewardedWithCallback(...),
        // AdActivity.launcher.successCode / failureCode.
        val launcher get() = this
        @JvmField val successCode = successResultCode
        @JvmField val failureCode = failureResultCode

        /**
         * Send interstitial ad and does not expect to be awarded.
         * @param activity Activity The activity used to start the interstitial ad
         * @param adId String The ad ID for the interstitial ad
         * @param scenarioId String The scenario ID for the interstitial ad
         */
        fun startInterstitial(
            activity: Activity,
            adId: String,
            scenarioId: String,
            requestCode: Int
        ) {
            // Setting this to 1 before launch makes `pauseOrResume` ignore resume events until a
            // pause has reset it to 0.
            FinAppUtil.instance.runningApplets = 1
            val intent = Intent(activity, AdActivity::class.java)
            intent.putExtra(getStyleKey(), interstitialType)
            intent.putExtra(getAdIdKey(), adId)
            intent.putExtra(getScenarioIdKey(), scenarioId)
            // The caller gets the result in `onActivityResult` with `successCode` 500 or
            // `failureCode` -100, plus a JSON string under "data" when a callback fired.
            activity.startActivityForResult(
                intent,
                requestCode
            )
        }

        /**
         * This works like `startInterstitial`, but the start goes through an `ICallback`, so a
         * caller holding only a `Context` can still receive the activity result.
         */
        fun startInterstitialWithCallback(
            context: Context,
            adId: String,
            scenarioId: String,
            callback: ICallback,
            requestCode: Int
        ) {
            FinAppUtil.instance.runningApplets = 1
            val intent = Intent(context, AdActivity::class.java)
            intent.putExtra(getStyleKey(), interstitialType)
            intent.putExtra(getAdIdKey(), adId)
            intent.putExtra(getScenarioIdKey(), scenarioId)
            callback.startActivityForResult(
                intent,
                requestCode
            )
        }

        /**
         * This variant starts a rewarded ad from an Activity and does not touch `runningApplets`,
         * unlike the three other launch helpers.
         */
        fun startRewarded(activity: Activity, adId: String, scenarioId: String, requestCode: Int) {
            val intent = Intent(activity, AdActivity::class.java)
            intent.putExtra(getStyleKey(), rewardedType)
            intent.putExtra(getAdIdKey(), adId)
            intent.putExtra(getScenarioIdKey(), scenarioId)
            activity.startActivityForResult(
                intent,
                requestCode
            )
        }

        fun startRewardedWithCallback(
            context: Context,
            adId: String,
            scenarioId: String,
            callback: ICallback,
            requestCode: Int
        ) {
            FinAppUtil.instance.runningApplets = 1
            val intent = Intent(context, AdActivity::class.java)
            intent.putExtra(getStyleKey(), rewardedType)
            intent.putExtra(getAdIdKey(), adId)
            intent.putExtra(getScenarioIdKey(), scenarioId)
            callback.startActivityForResult(
                intent,
                requestCode
            )
        }

        /**
         * These getters return the same constants that `initView` reads, so external code that
         * builds its own intent uses matching keys and codes.
         */
        fun getAdIdKey(): String {
            return adIdExtraKey
        }

        fun getStyleKey(): String {
            return styleExtraKey
        }

        fun getFailureCode(): Int {
            return failureResultCode
        }

        fun getSuccessCode(): Int {
            return successResultCode
        }

        fun getScenarioIdKey(): String {
            return scenarioIdExtraKey
        }
    }

    /**
     * Turns rewarded-ad events into this activity's result; the result set last before `finish` is
     * the one the caller receives.
     */
    private class RewardedCallback(private val adId: String, private val activity: AdActivity) :
        TopOnAdManager.RewardShowCallback {

        override fun onUserRewarded(message: JSONObject) {
            val jsonObj = ApiResult.success()
            jsonObj.put("result", adId)
            jsonObj.put("message", message)
            if (!TextUtils.isEmpty(adId)) {
                // The cross-process post lets listeners in another process, such as the applet's,
                // see the reward; it is skipped when the ad id is empty.
                LiveEventBus.get<String>("event_reward_success").postAcrossProcess(jsonObj.toString())
            }
            val resultCode = getSuccessCode()
            val intent = Intent()
            intent.putExtra("data", jsonObj.toString())
            activity.setResult(resultCode, intent)
        }

        /**
         * Closing does not finish at once; `jumpToMiniProgram` waits 300 ms, so any result set
         * before then still counts.
         */
        override fun onRewardClosed(adObject: AdObject) {
            LogUtils.d("Rewarded onAdClose")
            activity.jumpToMiniProgram(adObject)
        }

        override fun onAdClicked() = Unit

        /**
         * This mirrors `onUserRewarded` but builds a failure JSON and returns -100, so a display
         * failure after a reward replaces the success result.
         */
        override fun onRewardDisplayFailed(message: JSONObject) {
            val jsonObj = ApiResult.failure()
            jsonObj.put("result", adId)
            jsonObj.put("message", message)
            if (!TextUtils.isEmpty(adId)) {
                LiveEventBus.get<String>("event_reward_failure").postAcrossProcess(jsonObj.toString())
            }
            val resultCode = getFailureCode()
            val intent = Intent()
            intent.putExtra("data", jsonObj.toString())
            activity.setResult(resultCode, intent)
        }
    }

    /**
     * For interstitials, success is reported when the ad is shown, not when it closes.
     */
    private class InterstitialCallback(
        private val adId: String,
        private val activity: AdActivity
    ) :
        TopOnAdManager.InterstitialCallback {

        override fun onInterstitialAdClose(adObject: AdObject) {
            LogUtils.d("Interstitial onAdClose")
            activity.jumpToMiniProgram(adObject)
        }

        override fun onInterstitialAdClicked() = Unit

        override fun onInterstitialAdShow(message: JSONObject) {
            val jsonObj = ApiResult.success()
            jsonObj.put("result", adId)
            jsonObj.put("message", message)
            // Unlike the rewarded path, this posts only inside the current process and does not
            // check for an empty ad id.
            LiveEventBus.get<String>("event_reward_success").post(jsonObj.toString())
            val resultCode = getSuccessCode()
            val intent = Intent()
            intent.putExtra("data", jsonObj.toString())
            activity.setResult(resultCode, intent)
        }

        /**
         * There is no error detail to attach, so the failure JSON carries only the ad id.
         */
        override fun onInterstitialAdVideoError() {
            val jsonObj = ApiResult.failure()
            jsonObj.put("result", adId)
            LiveEventBus.get<String>("event_reward_failure").post(jsonObj.toString())
            val resultCode = getFailureCode()
            val intent = Intent()
            intent.putExtra("data", jsonObj.toString())
            activity.setResult(resultCode, intent)
        }

        /**
         * Load events are ignored because showing is handled inside `showInterstitial`.
         */
        override fun onAdLoaded(plecementId: Int, message: String) = Unit
        override fun onAdLoadFailed(plecementId: Int, message: String) = Unit
    }

    /**
     * Uses reflection to set the private `mActivityInfo.screenOrientation` to -1 (unspecified). It
     * returns false, and only prints the stack trace, if the field cannot be reached.
     */
    private fun resetScreenOrientation(): Boolean {
        var result = false
        try {
            val mActivityInfo: Field = Activity::class.java.getDeclaredField("mActivityInfo")
            mActivityInfo.isAccessible = true
            val obj = mActivityInfo[this] as ActivityInfo
            obj.screenOrientation = -1
            mActivityInfo.isAccessible = false
            result = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun fixOrientationIfNeeded() {
        if (26 == Build.VERSION.SDK_INT && isWindowTranslucent()) {
            resetScreenOrientation()
        }
    }

    /**
     * Reads the window attributes through the hidden styleable array to tell whether the theme is translucent or floating.
     */
    private fun isWindowTranslucent(): Boolean {
        var isTranslucent = false
        try {
            val styleableClass = Class.forName("com.android.internal.R\$styleable")
            val windowField: Field = styleableClass.getField("Window")
            // Reads the internal Window attribute set and passes it to the hidden static
            // `ActivityInfo.isTranslucentOrFloating`; any reflection failure leaves the result
            // false, so the window is treated as opaque.
            val typedArray = obtainStyledAttributes(windowField[null] as IntArray)
            val method: Method =
                ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            method.isAccessible = true
            val translucentOrFloating = method.invoke(null, typedArray) as Boolean
            method.isAccessible = false
            typedArray.recycle()
            isTranslucent = translucentOrFloating
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isTranslucent
    }

    /**
     * Nothing to load; all setup happens in `initView`.
     */
    override fun initData() {
    }

    override fun initView() {
        // Missing extras fall back to "Test", an empty ad id, and the interstitial style. A style
        // that is neither value shows no ad, so no result is set and the activity stays open.
        val scenarioId = intent.getStringExtra(scenarioIdExtraKey) ?: "Test"
        val adId = intent.getStringExtra(adIdExtraKey) ?: ""
        val style = intent.getStringExtra(styleExtraKey) ?: interstitialType
        if (style == rewardedType) {
            TopOnAdManager.instance.showRewardedAd(
                activity = this,
                placementId = adId,
                scenarioId = scenarioId,
                rewardCallback = RewardedCallback(adId, this)
            )
        } else if (style == interstitialType)
            TopOnAdManager.instance.showInterstitial(
                activity = this,
                placementId = adId,
                scenarioId = scenarioId,
                interstitialCallback = InterstitialCallback(adId, this)
            )
        // The observer is bound to this activity's lifecycle, so pause/resume handling only runs
        // while an ad screen exists.
        LiveEventBus.get<Boolean>("event_app_state_change")
            .observe(this) { isPause -> pauseOrResume(isPause) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before `super.onCreate`, so the orientation is already cleared when the
        // framework's create step checks translucent activities on API 26.
        fixOrientationIfNeeded()
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The pause timestamp is cleared while this screen is visible and saved again in `onStop`,
        // so time spent in the ad is not counted as time in the background.
        AppStorage.clearPauseTimestamp()
    }

    override fun onStop() {
        super.onStop()
        AppStorage.savePauseTimestamp()
    }

    /**
     * Blocking later orientation requests keeps the unspecified orientation set in `onCreate` from
     * being replaced.
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        // API-26 设置屏幕方向对透明主题的 Activity 无效
        if (26 != Build.VERSION.SDK_INT || !isWindowTranslucent()) {
            super.setRequestedOrientation(requestedOrientation)
        }
    }

    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        // Every transition request becomes 0,0, including the one from `finish`, so the ad screen
        // opens and closes without animation.
        super.overridePendingTransition(0, 0)
        return
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun jumpToMiniProgram(adObject: AdObject) {
        LogUtils.d("jumpMiniProgram networkName:" + (adObject.networkName ?: ""))
        // The delay lets the ad SDK finish its close handling before this activity finishes.
        // `mainHandler` is declared below but is set at construction, before any callback can run.
        mainHandler.postDelayed({ openMiniProgramAfterAd(adObject) }, 300)
    }

    private fun openMiniProgramAfterAd(adObject: AdObject) {
        // Setting this to 2 keeps `runningApplets` above zero, so a resume event that arrives
        // right after closing is still ignored.
        FinAppUtil.instance.runningApplets = 2
        finish()
        // Only an exact match on one network name (ignoring case), or a name containing either of
        // two substrings, brings the applet forward; a null or other name just finishes.
        when {
            adObject.networkName.let {
                it?.lowercase(Locale.ROOT) == "Mintegral".lowercase(
                    Locale.ROOT
                )
            } -> moveAppletToFront()

            adObject.networkName?.lowercase(Locale.ROOT)
                ?.contains("unity") == true -> moveAppletToFront()

            adObject.networkName?.lowercase(Locale.ROOT)
                ?.contains("facebook") == true -> moveAppletToFront()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Does nothing when no applet is current. Inside the applet process it moves that applet's
     * home activity task forward; otherwise it asks the applet API manager to do so. Exceptions
     * are only printed.
     */
    private fun moveAppletToFront() {
        try {
            val finAppClient = FinAppClient
            val appletApiManager = finAppClient.appletApiManager
            val appletId = appletApiManager.currentAppletId
            LogUtils.d("moveToFront", appletId)
            appletId?.let { id ->
                if (finAppClient.isFinAppProcess(this)) {
                    val processActivity = FinAppProcessClient.getAppletProcessActivity(id)
                    if (processActivity is FinAppHomeActivity) {
                        processActivity.moveTaskToFront()
                    }
                } else {
                    finAppClient.appletApiManager.moveTaskToFront(id)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun pauseOrResume(isPause: Boolean) {
        val instance = FinAppUtil.instance
        // Resume events are dropped while `runningApplets` is 1 or 2. For example, launch sets 1,
        // a pause sets 0, and only the next resume runs and sets 1 again.
        if (instance.runningApplets > 0 && !isPause) return
        if (isPause) {
            instance.runningApplets = 0
        } else {
            instance.runningApplets = 1
        }
        try {
            FinAppClient.appletApiManager.currentAppletId?.let { appId ->
                if (isPause) {
                    EventTracker.pauseGameDurationTimer()
                    // On pause, the applet's timer is paused, its elapsed time is reported as a
                    // game end, and the timer is then stopped.
                    val timer = instance.timers[appId]
                    timer?.pause()
                    timer?.let {
                        // If the timer entry has gone, the reported duration defaults to 0.
                        val duration = instance.timers[appId]?.elapsedTime ?: 0L
                        instance.reportGameEnd(appId, true, false, duration)
                    }
                    timer?.stop()
                } else {
                    EventTracker.resumeGameDurationTimer()
                    instance.timers[appId]?.resume()
                    // On resume, a game end is reported only if the cached entry has a load
                    // duration; a cached value of another type throws and is caught below.
                    GameCacheConfig.largeCache[appId]?.let {
                        if ((it as FinSAObject).loadDurationNs != null) {
                            instance.reportGameEnd(appId, true, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
