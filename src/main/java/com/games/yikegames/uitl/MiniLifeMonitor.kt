/*
 * Watches every activity of the Application passed to register, through an
 * ActivityLifecycleTracker. A start/stop counter detects when the app enters the foreground or
 * background. It reports a launch on the first start and records the accumulated usage time on the
 * last stop. Resume and pause timestamps add each visible stretch to that total, and the
 * keep-screen-on flag is set on create and resume and cleared on pause. On activities whose class
 * name begins with the applet home name, a back-press callback shows a recommendation dialog when
 * stored game info for the current applet and a non-empty recommendation list both exist.
 */
package com.games.yikegames.uitl

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import android.util.LruCache
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ProcessUtils
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.games.yikegames.logic.model.GamesBean
import app.gamedetail.RecommendDialog
import app.gamedetail.RecommendDialog2
import app.session.AppStorage
import app.util.ActivityLifecycleAdapter
import app.util.JsonUtils

/**
 * 小程序生命周期监听
 */
object MiniLifeMonitor : LifecycleObserver {

    /**
     * Activity 启动数量, 用于区分应用的前后台状态
     */
    private var activeCount = 0

    /**
     * 应用开启时的时间戳
     */
    private var resumeTime = 0L

    /**
     * 应用暂停时的时间戳
     */
    private var pauseTime = 0L

    /**
     * 应用开启时长
     */
    private var totalUsage: Long = 0L

    /**
     * 进程名称
     */
    private val processName by lazy { ProcessUtils.getCurrentProcessName() }

    /**
     * Acts on the applet process activity returned by FinAppProcessClient, not on the activity
     * whose event made the call. If that activity or its window is null nothing happens, and any
     * exception is printed and dropped.
     */
    private fun setKeepScreenOn(open: Boolean) {
        try {
            if (open) {
                FinAppProcessClient.getAppletProcessActivity()?.window?.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            } else {
                FinAppProcessClient.getAppletProcessActivity()?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 注册小程序生命周期监听
     */
    fun register(app : Application) {
        // The counters restart at zero before callbacks begin, so the next onActivityStarted
        // counts as entering the foreground. Each call adds another tracker, and all trackers
        // share these fields.
        activeCount = 0
        totalUsage = 0L
        app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    private class ActivityLifecycleTracker : ActivityLifecycleAdapter() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            setKeepScreenOn(true)
            if (activity is AppCompatActivity) {
                val className = activity.componentName.className
                // This is a prefix match, so any class name starting with this nested-class name
                // qualifies. The callback is added with the activity as lifecycle owner, so the
                // dispatcher drops it when that activity is destroyed.
                if (className.startsWith("com.syvonix.lib.applet.main.FinAppHomeActivity\$AppHome")) {
                    // 拦截小程序首页的返回键
                    activity.onBackPressedDispatcher.addCallback(
                        activity,
                        object : OnBackPressedCallback(true) {
                            /** Hands the back press on to the activity, past this callback. */
                            private fun passBack() {
                                // Disabling first lets the dispatcher skip this callback and reach
                                // the next handler or the activity's default. Without that,
                                // onBackPressed would call handleOnBackPressed again and recurse.
                                // Re-enabling afterwards keeps later presses intercepted.
                                isEnabled = false
                                activity.onBackPressedDispatcher.onBackPressed()
                                isEnabled = true
                            }

                            override fun handleOnBackPressed() {
                                try {
                                    val games =
                                        AppStorage.getString("appid_game_info", "")
                                    val appletId =
                                        FinAppProcessClient.getAppletProcessApiManager()
                                            .currentAppletId
                                    // The stored string is a JSON map keyed by applet id. When the
                                    // string is empty, the map stays null, the lookup is skipped,
                                    // and control ends in passBack.
                                    var map: LruCache<String, GamesBean>? = null
                                    var gameInfo: GamesBean? = null
                                    if (!TextUtils.isEmpty(games)) {
                                        map = JsonUtils.gsonDeserialize(games)
                                    }
                                    if (map != null) {
                                        gameInfo = map[appletId]
                                    }
                                    if (gameInfo == null) {
                                        passBack()
                                        return
                                    }
                                    // 获取推荐列表。
                                    val sources = AppStorage.getGamePlayRecom()
                                    // The back press is consumed only when both the game entry and
                                    // a non-empty recommendation list exist; otherwise it is
                                    // passed back unchanged.
                                    if (sources.isEmpty()) {
                                        passBack()
                                        return
                                    }
                                    // Portrait games get RecommendDialog and all others get
                                    // RecommendDialog2. The flag passed to adjustDialogSize is the
                                    // negation of isPortrait, so it is false in this branch and
                                    // true in the other. Each dialog is shown before it is sized.
                                    if (gameInfo.isPortrait()) {
                                        RecommendDialog(activity, gameInfo, sources, true).also {
                                            it.show()
                                            MiniProgramHelper.adjustDialogSize(
                                                it, if (!gameInfo.isPortrait()) true else false
                                            )
                                        }

                                    } else {
                                        RecommendDialog2(activity, gameInfo, sources, true).also {
                                            it.show()
                                            MiniProgramHelper.adjustDialogSize(
                                                it, if (!gameInfo.isPortrait()) true else false
                                            )
                                        }
                                    }

                                } catch (e: Exception) {
                                    // On an exception the trace is printed and the back press is
                                    // not passed on, so the activity stays open.
                                    e.printStackTrace()
                                }
                            }
                        })
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
            try {
                setKeepScreenOn(false)
                pauseTime = System.currentTimeMillis()
                // Adds the time since the last resume; resumed at 10000 ms and paused at 13500 ms
                // adds 3500 ms to totalUsage. This runs on every activity's pause, not only on the
                // applet's.
                val useTime = pauseTime - resumeTime
                totalUsage += useTime
                LogUtils.e("小程序进程页面关闭 ${activity.componentName} 该页面时长 $useTime")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            try {
                setKeepScreenOn(true)
                resumeTime = System.currentTimeMillis()
                LogUtils.e("小程序进程页面打开 ${activity.componentName}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
            try {
                // Post-increment compares the old count, so only the step from 0 to 1 reports a
                // launch and clears the stored pause timestamp.
                if (activeCount++ == 0) {
                    LogUtils.e("小程序进程", "应用进入前台 processName = $processName")
                    EventTracker.reportAppLaunch(false)
                    AppStorage.clearPauseTimestamp()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
            try {
                // Pre-decrement compares the new count, so only the step from 1 to 0 counts as
                // going to the background. Starting A then B gives counts 1 and 2, and stopping A
                // then B gives 1 and 0, so only B's stop records usage.
                if (--activeCount == 0) {
                    LogUtils.e("小程序进程", "应用进入后台 processName = $processName 使用时长：$totalUsage")
                    AppStorage.run {
                        // recordAppUsedTime receives the accumulated total before it is zeroed, so
                        // the next foreground session counts from zero. savePauseTimestamp pairs
                        // with clearPauseTimestamp in onActivityStarted.
                        recordAppUsedTime(totalUsage, true)
                        totalUsage = 0L
                        savePauseTimestamp()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
