/*
 * Tracks whether the app is in the foreground and how long it stays there by counting started
 * activities and timing each resume-to-pause span. register installs an ActivityStateTracker whose
 * callbacks all share the counters held in this object. The first activity creation marks the app
 * opened and reports a first launch. A move from zero to one started activities reports a return
 * to the foreground, and a drop back to zero saves the accumulated time and a pause timestamp.
 * Full-screen ad activities from several ad SDKs are recognised by type to toggle
 * TopOnAdManager.enabled and to post values on event_app_state_change.
 */
package com.games.yikegames.uitl

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import app.session.AppStorage
import app.util.ActivityLifecycleAdapter
import app.util.TopOnAdManager
import com.applovin.adview.AppLovinFullscreenActivity
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ProcessUtils
import com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity
import com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity
import com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity
import com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity
import com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity
import com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity
import com.games.yikegames.base.APP
import com.google.android.gms.ads.AdActivity as GmsAdActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.mbridge.msdk.activity.MBCommonActivity
import com.mbridge.msdk.interstitial.view.MBInterstitialActivity
import com.mbridge.msdk.out.LoadingActivity
import com.mbridge.msdk.reward.player.MBRewardVideoActivity
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import com.unity3d.services.ads.adunit.AdUnitActivity
import com.unity3d.services.ads.adunit.AdUnitSoftwareActivity
import com.unity3d.services.ads.adunit.AdUnitTransparentActivity
import com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity
import com.vungle.ads.internal.ui.AdActivity
import com.vungle.ads.internal.ui.VungleActivity

object MainAppLifeMonitor : LifecycleObserver {
    /**
     * Runs for every activity in the process once registered; each callback wraps its storage and
     * reporting work in try/catch, so an exception there is printed instead of propagating out of
     * the lifecycle callback.
     */
    private class ActivityStateTracker : ActivityLifecycleAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            try {
                // APP.appIsOpened guards this block, so it runs only for an activity created while
                // the flag is false; it resets the foreground total and the stored usage time,
                // then reports isFirst = true.
                if (!APP.appIsOpened) {
                    LogUtils.e("首次打开app")
                    APP.appIsOpened = true
                    foregroundTotal = 0
                    AppStorage.recordAppUsedTime(0, false)
                    AppStorage.clearPauseTimestamp()
                    EventTracker.reportAppLaunch(isFirst = true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
            LogUtils.d("miniPro", "onActivityPaused ${activity.componentName}")
            try {
            // onPause follows onResume for the same activity, so this adds that activity's visible
            // span in milliseconds: resumed at 1000 and paused at 4000 adds 3000 to
            // foregroundTotal.
            pausedAt = System.currentTimeMillis()
            val t = pausedAt - resumedAt
            foregroundTotal += t
            LogUtils.e("主进程页面关闭 ${activity.componentName} 该页面时长 $t")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            try {
                LogUtils.d("miniPro", "onActivityResumed ${activity.componentName}")
                LogUtils.e("主进程页面打开 ${activity.componentName}")
                // Starts the span that onActivityPaused closes.
                resumedAt = System.currentTimeMillis()
                // Full-screen ad activities
                when (activity) {
                    is MBRewardVideoActivity,
                    is AppLovinFullscreenActivity,
                    is AdUnitActivity,
                    is AdUnitTransparentSoftwareActivity,
                    is AdUnitTransparentActivity,
                    is AdUnitSoftwareActivity,
                    is FullScreenWebViewDisplay,
                    is VungleActivity,
                    is TTRewardVideoActivity,
                    is TTRewardExpressVideoActivity,
                    is TTFullScreenVideoActivity,
                    is TTFullScreenExpressVideoActivity,
                    is TTInterstitialActivity,
                    is TTInterstitialExpressActivity,
                    is MBInterstitialActivity,
                    is MBCommonActivity,
                    is LoadingActivity,
                    is AdActivity,
                    is GmsAdActivity -> {
                        // Any of the listed SDK activities turns TopOnAdManager.enabled on and
                        // posts false; every other activity turns it off, so the flag follows
                        // whichever activity was resumed last.
                        TopOnAdManager.enabled = true
                        LiveEventBus.get<Boolean>("event_app_state_change").post(false)
                    }

                    else -> {
                        TopOnAdManager.enabled = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
            LogUtils.d("miniPro", "onActivityStarted ${activity.componentName}")
            // Post-increment compares the old value: going from 0 to 1 is true, so only the first
            // start after the background runs this block.
            if (startedCount++ == 0) {
                try {
                    LogUtils.e(
                        "主进程",
                        "应用进入前台 processName = ${processName}"
                    )
                    // When the activity crossing into the foreground is an ad activity, false is
                    // also posted here, the same value onActivityResumed posts for those types.
                    EventTracker.reportAppLaunch(isFirst = false)
                    AppStorage.clearPauseTimestamp()
                    when (activity) {
                        is MBRewardVideoActivity,
                        is AppLovinFullscreenActivity,
                        is AdUnitActivity,
                        is AdUnitTransparentSoftwareActivity,
                        is AdUnitTransparentActivity,
                        is AdUnitSoftwareActivity,
                        is FullScreenWebViewDisplay,
                        is VungleActivity,
                        is TTRewardVideoActivity,
                        is TTRewardExpressVideoActivity,
                        is TTFullScreenVideoActivity,
                        is TTFullScreenExpressVideoActivity,
                        is TTInterstitialActivity,
                        is TTInterstitialExpressActivity,
                        is MBInterstitialActivity,
                        is MBCommonActivity,
                        is LoadingActivity,
                        is AdActivity,
                        is GmsAdActivity -> {
                            LiveEventBus.get<Boolean>("event_app_state_change").post(false)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
            try {
                LogUtils.d("miniPro", "onActivityStopped ${activity.componentName}")
                // Pre-decrement: the last stop takes the count from 1 to 0, which marks the move
                // to the background.
                if (--startedCount == 0) {
                    LogUtils.e(
                        "主进程",
                        "应用进入后台 processName = ${processName} 使用时长：${foregroundTotal}  "
                    )
                    // onActivityPaused has already run for this activity, so the total includes
                    // its span before it is saved and reset to 0.
                    AppStorage.recordAppUsedTime(foregroundTotal, true)
                    foregroundTotal = 0L
                    AppStorage.savePauseTimestamp()
                    if (!APP.appIsOpened) {
                        EventTracker.uploadUsageDuration(firstOpen = false)
                    }
                    // If an ad activity is the last one to stop, true is posted, the opposite of
                    // the value posted on resume and start.
                    when (activity) {
                        is MBRewardVideoActivity,
                        is AppLovinFullscreenActivity,
                        is AdUnitActivity,
                        is AdUnitTransparentSoftwareActivity,
                        is AdUnitTransparentActivity,
                        is AdUnitSoftwareActivity,
                        is FullScreenWebViewDisplay,
                        is VungleActivity,
                        is TTRewardVideoActivity,
                        is TTRewardExpressVideoActivity,
                        is TTFullScreenVideoActivity,
                        is TTFullScreenExpressVideoActivity,
                        is TTInterstitialActivity,
                        is TTInterstitialExpressActivity,
                        is MBInterstitialActivity,
                        is MBCommonActivity,
                        is LoadingActivity,
                        is AdActivity,
                        is GmsAdActivity -> {
                            LiveEventBus.get<Boolean>("event_app_state_change").post(true)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the object itself, the same instance callers get by naming MainAppLifeMonitor.
     */
    val instance: MainAppLifeMonitor get() = this

    /**
     * Resets the shared counters, then installs a new tracker on the given Application; the
     * tracker reads and writes the fields of this object.
     */
    fun register(app: Application) {
        startedCount = 0
        foregroundTotal = 0L
        app.registerActivityLifecycleCallbacks(ActivityStateTracker())
    }

    // Number of started activities; 0 means the app is in the background.
    private var startedCount = 0;
    private var resumedAt = 0L

    private var pausedAt = 0L
    /**
     * Milliseconds of foreground time accumulated since the last move to the background or the
     * first launch.
     */
    private var foregroundTotal = 0L
    /**
     * The process name is looked up on first use only, which is the first foreground or background
     * log line.
     */
    private val processNameLazy = lazy {
        ProcessUtils.getCurrentProcessName()
    }
    private val processName by processNameLazy
}
