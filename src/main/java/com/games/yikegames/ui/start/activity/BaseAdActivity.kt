/*
 * Decides once per splash page whether to show an app-open ad, then leaves for the next screen.
 * initAdFlow copies ad settings from the stored config into GameCacheConfig, then either navigates
 * at once or asks APP.appOpenManager to show an ad. A main-looper handler holds both a timeout and
 * the delayed navigation after an ad fails or closes; onDestroy empties it so none of these runs
 * once the page is gone.
 */
package com.games.yikegames.ui.start.activity

import android.os.Handler
import android.os.Looper
import androidx.databinding.ViewDataBinding
import app.config.GameCacheConfig
import app.session.AppStorage
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.ad.AppOpenManager
import com.games.yikegames.base.APP
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.uitl.FinAppUtil
import com.games.yikegames.uitl.GoodsClickReporter

/**
 * 开屏广告基础页面
 * - 控制是否拉起开屏广告与超时/分流逻辑
 * - 提供页面跳转与资源清理能力
 */
abstract class BaseAdActivity<DB : ViewDataBinding>(layout: Int = 0) : com.games.yikegames.base.BaseActivity<DB>(layout) {
    private val TAG = "BaseAdActivity"

    /**
     * The ad callbacks and the timeout share this handler, so each can cancel the other's pending
     * navigation.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 初始化广告流程：
     * 1) 解析远程配置并写入缓存
     * 2) 若不应投放，直接跳转下一页
     * 3) 若应投放，尝试显示开屏广告，失败或超时则切换
     */
    private fun initAdFlow() {
        // A value that fails to parse is only printed; earlier GameCacheConfig values stay and the
        // flow still goes on below.
        try {
            val res = AppStorage.getAppConfig()
            val mode = "google".lowercase()

            if (mode == "tiktok") {
                res.app_adv_param?.show_app_ad?.let {
                    GameCacheConfig.googleMode = it.toInt() == 1
                }
            }
            res.app_adv_param?.show_app_open_ad?.let {
                GameCacheConfig.ready = it.toInt() == 1
            }
            res.app_adv_param?.app_open_duration?.let {
                // Seconds in the config become milliseconds here, so "5" gives 5000.
                GameCacheConfig.timeoutMs = it.toLong() * 1000
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        if (!AppStorage.isOpenAppAdDue()) {
            navigateToNext()
            return
        }

        // Built before the callback so each callback can remove this exact instance.
        val task = Runnable { onAdTimeout(this) }
        if (APP.appOpenManager == null) {
            navigateToNext()
            return
        }

        // 3.1 优先尝试显示开屏广告
        val ready = APP.appOpenManager?.showIfReady(object : AppOpenManager.AdCallback {
            override fun onAdLoaded() {}

            override fun onAdFailed() {
                handler.removeCallbacks(task)
                handler.postDelayed({ navigateToNext() }, 10L)
            }

            override fun onAdDismissed() {
                handler.removeCallbacks(task)
                handler.postDelayed({ navigateToNext() }, 10L)
            }
            override fun onAdShown() {
                AppStorage.clearPauseTimestamp()
                // Once the ad is on screen the timeout is dropped, so leaving waits for
                // onAdDismissed or onAdFailed.
                handler.removeCallbacks(task)
            }
        })

        // 3.2 广告未就绪则设定超时，到点再切换页面
        if (ready == false) {
            LogUtils.d("appOpenManager", "showAdIfAvailable == false")
            handler.postDelayed(task, 3500L)
        }else{
            LogUtils.d("appOpenManager", "showAdIfAvailable == true")
        }
    }

    /** 广告加载超时后，直接跳转下一页。 */
    private fun onAdTimeout(activity: BaseAdActivity<*>) {
        LogUtils.d("appOpenManager", "times up")
        activity.navigateToNext()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * 跳转到下一页并清理资源：
     * - 关闭转场动画、释放广告回调、结束当前 Activity
     */
    fun navigateToNext() {
        val res = AppStorage.getAppConfig()
        // Types "0", "1" and any other or null value all open MainActivity with "1"; only "2"
        // tries the mini-app path.
        when (res.app_config?.type) {
            "0" -> {
                MainActivity.startWithIntent(this, "1", intent)
            }

            "1" -> {
                MainActivity.startWithIntent(this, "1", intent)
            }

            "2"->{
                res.fin_config?.let {
                    FinAppUtil.initFinApp(APP.application, it)
                }
                // On success only the click report is sent, with an empty id when app_id is
                // missing, and MainActivity is not started.
                if(FinAppUtil.isInitSuccess()){
                    GoodsClickReporter.reportClick(res.app_config?.app_id?:"")
                }else{
                    MainActivity.startWithIntent(this, "1", intent)
                }
            }
            else ->{
                MainActivity.startWithIntent(this, "1", intent)
            }
        }
        // Every branch ends here: no transition animation, the ad manager clears its callback, and
        // the page finishes.
        overridePendingTransition(0, 0)
        APP.appOpenManager?.clearCallback()
        finish()
    }

    /**
     * 初始化入口：启动开屏广告流程
     */
    override fun initData() {
        initAdFlow()
    }
}
