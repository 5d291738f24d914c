/*
 * Launch screen that runs only as the task root and shows a splash image saved earlier. On the
 * first open it clears the first-open flag and calls fetchHome. The inner ConfigResponseHandler
 * collects homeState, stores the returned ConfigBean and initializes the config SDK. It then
 * either starts the inherited ad flow or navigates on at once. Later opens skip the request and
 * run the ad flow with the config already stored.
 */
package com.games.yikegames.ui.start.activity

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.LifecycleOwner
import app.account.PlayViewModel
import app.binding.ItemCardBase
import app.network.AuthGuard
import app.session.AppStorage
import app.session.GameCache
import app.util.ConfigSdkManager
import app.util.launchInActivity
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class StartActivity : BaseAdActivity<ItemCardBase>( R.layout.activity_start) {

    private val viewModel by viewModels<PlayViewModel>()

    override fun initData() {
        LogUtils.d("initData")
        val params = hashMapOf<String, Any?>()
        EventTracker.trackEvent("app_splash_initData",params)
        EventTracker.logFirebaseSimpleEvent(this, "app_splash_initData")

        GameCache.saveGamesPath("")
        // 首次启动先请求配置，由结果决定是否走开屏广告流程
        if (AppStorage.isFirstOpen()) {
            // The flag is cleared before the request, so the next launch takes the ad flow path
            // even if this request fails.
            AppStorage.saveFirstOpen(false)
            viewModel.fetchHome()
        }else{
            super.initData()
        }

    }

    override fun initView() {
        // An exception from tracking, decoding or observer setup is printed; later steps in this
        // block are skipped but the page keeps running.
        try {
            EventTracker.trackAppOpenAttribution()
            showSplashImage()
            observe()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        //确保是主任务
        if (!isTaskRoot) {
            // A launch into an existing task closes here, before the start events, so they are
            // tracked only for a root instance.
            finish()
            return
        }

        val params = hashMapOf<String, Any?>()
        EventTracker.trackEvent("app_splash_start",params)
        EventTracker.logFirebaseSimpleEvent(this, "app_splash_start")
    }

    override fun onStart() {
        super.onStart()
        LogUtils.d("onStart")

    }

    /** The splash image the main screen saved on an earlier start, if it is still there. */
    private fun showSplashImage() {
        // Returns with nothing added when there is no stored first screen, no path or no file.
        val file = AppStorage.getFirstScreen()?.filePath?.let { File(it) } ?: return
        if (!file.exists()) return
        val image = ImageView(this)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setImageBitmap(BitmapFactory.decodeFile(file.path))
        // Added last and full size, so it covers what flContainer already holds.
        binding.flContainer.addView(image, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    private fun observe() {
        launchInActivity {
            // flag and needLogin are false, so no loading dialog is shown and failures skip the
            // logout check.
            viewModel.homeState.collect(
                ConfigResponseHandler(
                    false,   //flag：是否显示加载框
                    "loading...",             // tag：加载框文案
                    false,
                    false,   //needLogin：失败时是否按错误码处理登录状态
                    this@StartActivity,
                    lifecycleOwner = this@StartActivity
                )
            )
        }

    }

    //配置请求结果处理
    private inner class ConfigResponseHandler(
        private val flag: Boolean,   //flag：是否显示加载框
        private val tag: String,                // tag：加载框文案
        private val needParam: Boolean,
        private val needLogin: Boolean,   //needLogin：失败时是否按错误码处理登录状态
        private val context: Context,
        private val lifecycleOwner: LifecycleOwner
    ) : FlowCollector<BaseResponse> {

        override suspend fun emit(value: BaseResponse) {
            // Only success and failure move the page on; start and completion toggle the dialog
            // when flag is set, and empty results are ignored.
            when (value) {
                is StartResponse -> if (flag) APP.eventViewModel.showLoading(tag)
                is SuccessResponse  -> onSuccess(value)
                is EmptyResponse -> {}
                is FailureResponse -> onFailure(value)
                is CompletionResponse -> if (flag) APP.eventViewModel.dismissLoading(tag)
            }
        }

        private fun onSuccess(result: SuccessResponse) {
            val responseData = result.data
            // The data is cast to ConfigBean first; any other type throws before anything is
            // saved.
            AppStorage.saveAppConfig(result.data as ConfigBean)
            ConfigSdkManager.getInstance().init()
            // A value of 1 runs BaseAdActivity.initData directly, skipping this class's override
            // so the first-open branch is not entered again; any other value or null navigates on
            // without an ad.
            if ((responseData as ConfigBean).app_adv_param?.first_app_open_ad == 1) {
                super@StartActivity.initData()
            } else {
                navigateToNext()
            }
        }

        private fun onFailure(result: FailureResponse) {
            LogUtils.e("请求失败 = $result ")
            // The failure's info text serves as the loading tag to dismiss.
            result.info?.let{
                APP.eventViewModel.dismissLoading(it)
            }
            if (needLogin) {
                // A missing code becomes 1 before the unauthorized check.
                val code = result.code ?: 1
                AuthGuard.logoutIfUnauthorized(code)
            }
            result.exception
            // A failed request still leaves the splash page, routed by whatever config was stored
            // earlier.
            navigateToNext()
        }
    }
}
