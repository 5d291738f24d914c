/*
 * Connects the applet runtime's process client to this app's callbacks and provides the helpers
 * those callbacks use: a custom loading overlay for Unity games, desktop shortcut pinning, and
 * dialog sizing. init installs every hook on FinAppProcessClient. The open, loading and
 * process-call handlers each look up the game's GamesBean in the JSON cached in AppStorage under
 * "appid_game_info", keyed by applet appId. The loading overlay follows the applet lifecycle
 * through LiveEventBus channels that carry appId strings, and its progress comes from a
 * CountDownTimer posting to a main-looper Handler. Both shortcut paths end in a Glide bitmap load
 * whose ShortcutTarget builds and pins the shortcut.
 */
package com.games.yikegames.uitl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.games.yikegames.R
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mini.MiniProgramLoadPage
import com.games.yikegames.widget.program.widget.Capsule
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.menu.CapsuleMenuHandler
import app.network.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.session.AppStorage
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.util.CrashLogViewer
import app.util.JsonUtils
import app.util.StoreJumper
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * 小程序初始化及相关回调处理。
 */
object MiniProgramHelper {

    /**
     * Registers MiniLifeMonitor first, then sets each hook on the shared FinAppProcessClient
     * object through with(...). The settings live in that object, not in this helper, so they
     * apply wherever the client reads them.
     */
    fun init(app: Application) {
        MiniLifeMonitor.register(app)
        with(FinAppProcessClient) {
            // The handler is given the Application rather than an Activity, so it can keep its
            // context for the life of the process.
            appletProcessApiManager.setMainProcessCallHandler(ProcessCallHandler(app))
            LogUtils.d("FinAppInit init")
            setAppletLoadingCallback(LoadingOverlayCallback())
            // Passed as a Class reference, not as an instance.
            appletLoadingPage = MiniProgramLoadPage::class.java
            setAppletOpenCallback(AppletOpenListener())
            setCapsuleHandler(CapsuleMenuHandler())
        }
    }

    /**
     * 创建桌面快捷方式
     */
    @RequiresApi(26)
    fun createDesktopShortcut(context: Context, bean: GamesBean) {
        // The shortcut is not built here. Glide loads the icon asynchronously, and
        // ShortcutTarget.onResourceReady builds the shortcut and requests the pin once the bitmap
        // arrives. Any exception during setup is caught and printed, so the caller gets no failure
        // signal. The API 26 requirement matches ShortcutManager's pin-request methods, which
        // start at Android O.
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            // When four or more shortcuts are already pinned (for example exactly 4), a toast is
            // shown and the method returns before any icon load starts.
            if (shortcutManager.getPinnedShortcuts().size >= 4) {
                ToastUtils.showLong(context.getString(R.string.no_more_can_be_added))
                return
            }
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                // fitCenter scales the icon into the fixed 100x100 size that ShortcutTarget
                // declares.
                Glide.with(context)
                    .asBitmap()
                    .fitCenter()
                    .load(bean.icon)
                    .into(ShortcutTarget(context, bean, shortcutManager))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showOverlay(context: AppCompatActivity, bean: GamesBean?, appInfo: FinAppInfo?) {
        prepareOverlay(context, bean, appInfo)
    }

    // <editor-fold desc="小程序打开回调">
    /**
     * 小程序打开回调
     */
    class AppletOpenListener : FinAppProcessClient.AppletOpenCallback {
        /**
         * Keeps the screen on for the applet's window, reads the cached bean, and starts a
         * recommendation fetch when the bean has a code. For non-Unity games shown in an
         * AppCompatActivity, it then calls showOverlay. Unity games skip that call here; their
         * showOverlay call comes from LoadingOverlayCallback.onOpenSuccess after the loading
         * overlay is removed.
         */
        override fun onAppletOpen(context: Activity, link: String, finAppInfo: FinAppInfo) {
            try {
                context.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                LogUtils.d("小程序打开onAppletOpen appId:", link)
                var bean: GamesBean? = null
                var isUnity = false
                // A malformed or missing cache entry leaves bean null and isUnity false. The
                // screen flag stays set, and the game is treated as non-Unity.
                try {
                    val json = AppStorage.getString("appid_game_info", "")
                    if (!TextUtils.isEmpty(json)) {
                        // The as? cast turns an entry of another type into null instead of
                        // throwing.
                        bean = JsonUtils.parseCache(json)?.get(finAppInfo.appId) as? GamesBean
                        isUnity = bean?.isUnity ?: false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (bean?.code != null) {
                    // The request runs asynchronously. Its result only reaches storage through
                    // RecommendCallback, so nothing here waits for it.
                    ApiClient.fetchRecomm(bean?.code ?: "").enqueue(RecommendCallback())
                }
                if (context is AppCompatActivity) {
                    if (!isUnity) {
                        showOverlay(context, bean, finAppInfo)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Stores the list only when the body, its data and data.list are all non-null. Otherwise
         * the stored recommendations stay unchanged. Retrofit returns a null body for non-2xx
         * responses, so HTTP errors also end up as no-ops here. Network failures are only logged.
         */
        class RecommendCallback : Callback<ApiResponse<RecommBean>> {
            override fun onResponse(
                call: Call<ApiResponse<RecommBean>>,
                response: Response<ApiResponse<RecommBean>>
            ) {
                try {
                    LogUtils.e("获取小程序推荐弹窗列表 成功")
                    val res = response.body()
                    val data = res?.data
                    if (null != data) {
                        val resList = data.list ?: return
                        AppStorage.saveGamePlayRecom(resList)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ApiResponse<RecommBean>>, t: Throwable) {
                LogUtils.e("获取小程序推荐弹窗列表 失败", "onFailure:")
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="主进程回调">
    /**
     * 主进程回调
     */
    class ProcessCallHandler(private val ctx: Application) :
        IAppletProcessApiManager.MainProcessCallHandler {
        /**
         * Dispatches on nameParam, and unknown names do nothing. Each branch catches its own
         * exceptions and an outer try catches the rest. Because of that, a non-null callback
         * receives the same fixed success string after the when block, even if the requested
         * action failed.
         */
        override fun onMainProcessCall(nameParam: String, parameter: String?, callback: FinCallback<String>?) {
            LogUtils.d("MainProcessCallHandler", "主进程调用小程序进程:name:$nameParam,params:$parameter")
            try {
                when (nameParam) {
                    "goFeedback" -> {
                        // 在小程序进程的页面上打开意见反馈
                        val appletProcessActivity = FinAppProcessClient.getAppletProcessActivity()
                        // Without an applet-process activity there is no page to open feedback on,
                        // so the call is silently skipped.
                        if (appletProcessActivity != null) {
                            MoreMenuHelper.goToFeedbackPage(appletProcessActivity)
                        }
                    }

                    "goAddDesktop" ->
                        try {
                            // parameter is used as the appId key into the cached map. Below
                            // Android O, or when parameter is empty, nothing happens. The hard
                            // cast to GamesBean throws on an entry of another type, and the
                            // surrounding try catches it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (!TextUtils.isEmpty(parameter)) {
                                    val json = AppStorage.getString("appid_game_info", "")
                                    if (!TextUtils.isEmpty(json)) {
                                        JsonUtils.parseCache(json)?.get(parameter)?.let {
                                            createDesktopShortcut(ctx, it as GamesBean)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    "goShare" -> try {
                        CrashLogViewer.share(ctx, "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            callback?.onSuccess("返回结果给主进程")
        }
    }
    // </editor-fold>

    /**
     * 小程序加载遮罩的回调
     */
    class LoadingOverlayCallback : FinAppProcessClient.AppletLoadingCallback {
        /**
         * Returns true only when the cached bean for info.appId has isUnity set. An empty cache, a
         * missing entry, an entry of another type or a parse error all return false.
         */
        override fun shouldShowCustomContent(info: FinAppInfo): Boolean {
            var isUnity = false
            try {
                val json = AppStorage.getString("appid_game_info", "")
                val bean: GamesBean? =
                    if (!TextUtils.isEmpty(json)) JsonUtils.parseCache(json)?.get(info.appId) as? GamesBean else null
                isUnity = bean?.isUnity ?: false
                LogUtils.d(
                    "小程序自定义遮罩页面回调 appId：" + info.appId + " appTitle:" + info.appTitle +
                        " 是否显示自定义遮罩页面:" + isUnity
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return isUnity
        }

        @SuppressLint("CheckResult", "SetTextI18n")
        override fun showCustomContent(
            finAppInfo: FinAppInfo,
            activity: Activity,
            customContentHandler: FinAppProcessClient.AppletCustomContentHandler
        ) {
            // Reads the cached bean again, registers a one-time observer that lets the applet
            // continue loading, and builds the overlay only for Unity beans. The observer is
            // registered for every call, so non-Unity games also complete through it.
            var isUnity = false
            var bean: GamesBean? = null
            try {
                val json = AppStorage.getString("appid_game_info", "")
                if (!TextUtils.isEmpty(json)) {
                    bean = JsonUtils.parseCache(json)?.get(finAppInfo.appId) as? GamesBean
                    isUnity = bean?.isUnity ?: false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // One Handler per call is shared by the timeout, the progress ticks and the
                // delayed overlay removal. This lets onCloseEvent clear all of them with one
                // removeCallbacksAndMessages(null).
                val mainHandler: Handler = WeakHandler(activity)
                LogUtils.d("执行小程序自定义遮罩页面", finAppInfo.appId)
                // Declared lateinit so the lambda can refer to itself when it removes itself.
                lateinit var observer: Observer<String>
                observer =
                    Observer<String> { value ->
                        LiveEventBus.get<String>("mini_program_finapp_init").removeObserver(observer)
                        try {
                            LogUtils.d(
                                " receive MINI_PROGRAM_FINAPPINIT 收到进程初始化成功 appId" + value + ",当前的appId" + finAppInfo.appId,
                                finAppInfo.appTitle,
                                "当前进程" + StoreJumper.getCurrentProcessName(activity),
                                "小程序展示遮罩页面 已准备好 继续加载小程序"
                            )
                            // The 6-second timeout in showLoadingOverlay calls the same
                            // onComplete, so for Unity games it can be reached from both paths.
                            customContentHandler.onComplete(finAppInfo.appId, true, activity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                // observeForever is not tied to any lifecycle. The self-removal above is the only
                // thing that detaches this observer.
                LiveEventBus.get<String>("mini_program_finapp_init")
                    .observeForever(observer)
                if (isUnity) {
                    showLoadingOverlay(finAppInfo, activity, bean, customContentHandler, mainHandler)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Ticks every 50 ms for durationMs. With 18000 ms, that is about 360 ticks, and each one
         * posts updateProgress to the shared handler. onFinish is empty, so the text keeps the
         * last tick's value until onOpenSuccess writes " (100%)".
         */
        class ProgressCountDownTimer(
            private val durationMs: Long,
            private val mainHandler: Handler,
            private val progressView: FinProgressView2?,
            private val rootView: View
        ) : CountDownTimer(durationMs, 50) {
            override fun onTick(millisUntilFinished: Long) {
                try {
                    // Posting through mainHandler, instead of updating views directly, means
                    // onCloseEvent's removeCallbacksAndMessages also drops any queued updates.
                    mainHandler.post(Runnable {
                        updateProgress(
                            progressView,
                            durationMs,
                            millisUntilFinished,
                            rootView
                        )
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFinish() {}

            companion object {
                /**
                 * Makes the progress view visible and writes the percent it reports into
                 * tv_download_progress as " (n%)". When progressView is null, neither step runs
                 * and the text stays unchanged.
                 */
                @SuppressLint("SetTextI18n")
                fun updateProgress(
                    progressView: FinProgressView2?,
                    durationMs: Long,
                    millisUntilFinished: Long,
                    rootView: View
                ) {
                    progressView?.visibility = View.VISIBLE
                    progressView?.updateProgress(durationMs, millisUntilFinished) { percent ->
                        rootView.findViewById<TextView>(R.id.tv_download_progress)
                            .text = " ($percent%)"
                    }
                }
            }

        }

        /**
         * 持有 Activity 弱引用的主线程 Handler
         */
        open class WeakHandler(activity: Activity) : Handler(Looper.getMainLooper()) {
            /**
             * The handler is bound to the main Looper whatever thread creates it, so everything
             * posted to it runs on the UI thread. The activity is held only through a
             * WeakReference.
             */
            private val activityRef: WeakReference<Activity> =
                WeakReference<Activity>(activity)

            override fun dispatchMessage(msg: Message) {
                super.dispatchMessage(msg)
                @Suppress("UNUSED_VARIABLE")
                val activity = activityRef.get()
            }
        }

        // <editor-fold desc="内部显示遮罩">
        private fun showLoadingOverlay(
            finAppInfo: FinAppInfo,
            activity: Activity,
            bean: GamesBean?,
            customContentHandler: FinAppProcessClient.AppletCustomContentHandler,
            mainHandler: Handler,
        ) {
            // Declared outside the try so that closeObserver's { countDownTimer } provider reads
            // the timer assigned at the end. A close event that arrives before that assignment
            // sees null and only clears the handler.
            var countDownTimer: android.os.CountDownTimer? = null
            try {
                val loadingContainerView = View.inflate(activity, R.layout.fragment_miniprogram_loading, null)
                if (loadingContainerView == null) return

                // 关闭按钮（仅显示关闭的 Capsule）
                loadingContainerView.findViewById<Capsule>(R.id.cp_loading_close).apply {
                    // In close-only mode the capsule's single action sends "event_close_mini"
                    // through CloseClickAction.
                    setCloseOnly(true)
                    setOnCloseClickListener(CloseClickAction(finAppInfo))
                }

                val loadingView = loadingContainerView.findViewById<View>(R.id.container_loading_view)
                loadingView.visibility = View.VISIBLE
                // addContentView places the overlay above the activity's existing content and
                // sizes it to fill the window.
                activity.addContentView(
                    loadingContainerView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                val errorLayout = loadingContainerView.findViewById<View>(R.id.container_loading_error)
                // The error layout stays hidden until onOpenFailure calls bindErrorView.
                errorLayout.visibility = View.GONE

                // 6 秒后强制继续加载小程序
                mainHandler.postDelayed(
                    Runnable { onLoadTimeout(activity, loadingView, customContentHandler, finAppInfo) },
                    6000L
                )

                // 监听小程序打开成功、失败、关闭及容器就绪事件
                val successObserver = Observer<String> { appId ->
                    onOpenSuccess(finAppInfo, loadingContainerView, mainHandler, activity, this@LoadingOverlayCallback, bean, appId)
                }
                // The success, failure and open observers are not removed on success or failure.
                // Only a close event for this appId detaches all four.
                val failureObserver = Observer<String> { appId ->
                    onOpenFailure(finAppInfo, this@LoadingOverlayCallback, loadingContainerView, activity, appId)
                }
                val openObserver = Observer<String> { appId ->
                    onContainerReady(finAppInfo, appId)
                }
                lateinit var closeObserver: Observer<String>
                closeObserver = Observer<String> { appId ->
                    onCloseEvent(finAppInfo, this@LoadingOverlayCallback, loadingContainerView, { countDownTimer }, mainHandler, appId)
                    // Close events for other appIds pass through onCloseEvent with no effect and
                    // leave all four observers registered.
                    if (appId == finAppInfo.appId) {
                        LiveEventBus.get<String>("mini_program_open_success").removeObserver(successObserver)
                        LiveEventBus.get<String>("mini_program_open_failure").removeObserver(failureObserver)
                        LiveEventBus.get<String>("mini_program_open").removeObserver(openObserver)
                        LiveEventBus.get<String>("mini_program_close").removeObserver(closeObserver)
                    }
                }
                LiveEventBus.get<String>("mini_program_open_success")
                    .observeForever(successObserver)
                LiveEventBus.get<String>("mini_program_open_failure")
                    .observeForever(failureObserver)
                LiveEventBus.get<String>("mini_program_close")
                    .observeForever(closeObserver)
                LiveEventBus.get<String>("mini_program_open")
                    .observeForever(openObserver)
                loadingContainerView.findViewById<TextView>(R.id.tv_name).text = finAppInfo.appTitle
                try {
                    // The !! throws when the view is missing. The inner try catches it, so the
                    // title set above stays in place.
                    val iv = loadingContainerView.findViewById<RoundedImageView>(R.id.iv_icon)!!
                    // Uses the cached game icon when available, and otherwise the applet's own
                    // avatar.
                    ImageLoader2.loadPlain(iv, bean?.icon ?: finAppInfo.appAvatar)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The 18-second duration only paces the progress text and does not end the
                // overlay. Removal comes from the success, close or error-close paths.
                countDownTimer = ProgressCountDownTimer(
                    18000,
                    mainHandler,
                    loadingContainerView.findViewById(R.id.download_progress),
                    loadingContainerView
                ).apply {
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * 关闭按钮的点击回调：通知关闭当前小程序
         */
        private class CloseClickAction(private val finAppInfo: FinAppInfo) : () -> Unit {
            /**
             * Implemented as a function type so it can be passed straight to the capsule. It posts
             * the appId across processes so listeners in other processes receive it too.
             */
            override fun invoke() {
                LiveEventBus.get<String>("event_close_mini").postAcrossProcess(finAppInfo.appId)
            }
        }

        /**
         * Does nothing once the activity is finishing. Otherwise it sets a listener, clicks, then
         * clears the listener. onComplete runs synchronously inside performClick, and clearing the
         * listener stops later taps on the loading view from completing again.
         */
        private fun onLoadTimeout(
            activity: Activity,
            loadingView: View,
            customContentHandler: FinAppProcessClient.AppletCustomContentHandler,
            finAppInfo: FinAppInfo
        ) {
            if (!activity.isFinishing) {
                LogUtils.d("遮罩处理页面 强制等待已经结束 执行继续加载小程序")
                loadingView.setOnClickListener { onLoadTimeoutClickListener(customContentHandler, finAppInfo, activity, it) }
                loadingView.performClick()
                loadingView.setOnClickListener(null)
            }
        }

        private fun onLoadTimeoutClickListener(
            customContentHandler: FinAppProcessClient.AppletCustomContentHandler,
            finAppInfo: FinAppInfo,
            activity: Activity,
            it1: View
        ) {
            // The clicked view is not used. Only the appId and activity are passed on.
            customContentHandler.onComplete(finAppInfo.appId, true, activity)
        }

        private fun onOpenFailure(
            finAppInfo: FinAppInfo,
            owner: LoadingOverlayCallback,
            loadingContainerView: View,
            activity: Activity,
            value: String?
        ) {
            LogUtils.d("遮罩处理页面 收到小程序打开失败", value)
            try {
                // Failures for other appIds are only logged. A match swaps the overlay to its
                // error view but leaves it attached.
                if (value == finAppInfo.appId) {
                    owner.bindErrorView(loadingContainerView, finAppInfo, activity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun onCloseEvent(
            finAppInfo: FinAppInfo,
            owner: LoadingOverlayCallback,
            loadingContainerView: View,
            timerProvider: () -> android.os.CountDownTimer?,
            mainHandler: Handler,
            value: String?
        ) {
            LogUtils.d("遮罩处理页面 收到小程序关闭", value)
            // For a matching appId, removes the overlay, cancels the progress timer if it has been
            // assigned, and drops every pending runnable on the shared handler. That includes the
            // 6-second timeout and the 300 ms delayed removal.
            if (value == finAppInfo.appId) {
                owner.removeFromParent(loadingContainerView)
                timerProvider()?.cancel()
                mainHandler.removeCallbacksAndMessages(null)
            }
        }

        /**
         * Writes " (100%)" at once, then removes the overlay and calls showOverlay 300 ms later,
         * unless the activity is finishing by then. The value is only logged, so any success event
         * reaching this observer takes this path.
         */
        private fun onOpenSuccess(
            finAppInfo: FinAppInfo,
            loadingContainerView: View,
            mainHandler: Handler,
            activity: Activity,
            owner: LoadingOverlayCallback,
            bean: GamesBean?,
            value: String?
        ) {
            LogUtils.d("遮罩处理页面 收到小程序打开成功", value, "当前的id:" + finAppInfo.appId)
            try {
                loadingContainerView.findViewById<TextView>(
                    R.id.tv_download_progress
                ).text = " (100%)"
                // 稍后移除遮罩
                mainHandler.postDelayed(
                    Runnable {
                        if (!activity.isFinishing) {
                            owner.removeFromParent(loadingContainerView)
                            try {
                                if (activity is AppCompatActivity) {
                                    showOverlay(activity, bean, finAppInfo)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    },
                    300
                )
                // 记录启动耗时
                val obj = GameCacheConfig.largeCache[finAppInfo.appId]
                if (obj != null) {
                    val endTime = System.nanoTime()
                    val duration = endTime - obj.clickStartNs
                    obj.loadDurationNs = TimeUnit.NANOSECONDS.toMillis(duration)
                    GameCacheConfig.largeCache.put(finAppInfo.appId, obj)
                }
                // Sent across processes so listeners outside the applet process learn that this
                // game's page is showing.
                LiveEventBus.get<String>("event_unity_game_show_page").postAcrossProcess(finAppInfo.appId)
            } catch (e: Exception) {
                e.message
            }
        }

        /**
         * Only logs the event. The open observer exists so this channel is observed for the
         * overlay's lifetime.
         */
        private fun onContainerReady(finAppInfo: FinAppInfo, value: String?) {
            LogUtils.d("遮罩处理页面 收到小程序容器准备好", value, "当前的id:" + finAppInfo.appId)
        }

        /**
         * Hides the loading view, shows the error view, and makes tv_close the way out through
         * onCloseClicked.
         */
        private fun bindErrorView(loadingContainerView: View, finAppInfo: FinAppInfo, activity: Activity) {
            loadingContainerView.findViewById<View>(R.id.container_loading_view).visibility = View.GONE
            loadingContainerView.findViewById<View>(R.id.container_loading_error).visibility = View.VISIBLE
            loadingContainerView.findViewById<View>(R.id.tv_close).setOnClickListener {
                onCloseClicked(loadingContainerView, finAppInfo, activity, it)
            }
        }

        /**
         * A view that is already detached has no ViewGroup parent, so repeated calls do nothing.
         */
        private fun removeFromParent(loadingContainerView: View) {
            try {
                if (loadingContainerView.parent is ViewGroup) {
                    val parent = loadingContainerView.parent as ViewGroup
                    parent.removeView(loadingContainerView)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Removes the overlay first, then finishes the running applet by appId, reports the click
         * and records it for analytics tracking.
         */
        private fun onCloseClicked(loadingContainerView: View, finAppInfo: FinAppInfo, activity: Activity, it: View) {
            removeFromParent(loadingContainerView)
            FinAppClient.getAppletApiManager().finishRunningApplet(finAppInfo.appId)
            GoodsClickReporter.reportClick(finAppInfo.appId)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // </editor-fold>
    }

    private fun prepareOverlay(context: AppCompatActivity, bean: GamesBean?, appInfo: FinAppInfo?) {
    }

    // <editor-fold desc="添加到桌面">
    class ShortcutTarget(
        private val context: Context,
        private val bean: GamesBean,
        private val shortcutManager: ShortcutManager
    ) : CustomTarget<Bitmap>(100, 100) {
        override fun onLoadCleared(placeholder: Drawable?) {}

        /**
         * Builds a MainActivity intent whose data path carries the game's code and appId. NEW_TASK
         * together with CLEAR_TASK makes a shortcut launch start a fresh task. The bean is
         * serialized into the extra, and the system is then asked to pin the shortcut.
         */
        override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
            val intent = Intent(context, MainActivity::class.java)
            // Set before toJson, so the serialized bean carries "shortcut" as its source. This
            // also changes the bean instance that was passed in.
            bean.shence?.activity_source = "shortcut"
            intent.data =
                Uri.parse("/page/miniprogram?code=" + bean.code + "&appId=" + bean.appId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra(WebNavigator.extraKey, com.blankj.utilcode.util.GsonUtils.toJson(bean))
            intent.action = Intent.ACTION_VIEW
            // The shortcut id comes from bean.id, so games with the same id map to the same
            // shortcut.
            val info: ShortcutInfo = ShortcutInfo.Builder(context, bean.id.toString())
                .setShortLabel(bean.game_title)
                .setIcon(Icon.createWithBitmap(bmp))
                .setIntent(intent)
                .build()

            val resultIntent = shortcutManager.createShortcutResultIntent(info)
            // The tracking hooks surround getBroadcast and receive the same context, request code,
            // intent and flags.
            PushAutoTrackHelper.hookIntentGetBroadcast(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            // Android 12 and later require an explicit mutability flag, and FLAG_IMMUTABLE meets
            // that requirement.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(
                pendingIntent, context, 0, resultIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            shortcutManager.requestPinShortcut(info, pendingIntent.intentSender)
            // The applet's screen then tells where to look if no shortcut shows (ShortcutHintDialog).
            (FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity)?.let {
                // The hint dialog appears only when the applet process's current activity is a
                // FinAppHomeActivity.
                ShortcutHintDialog(it, it.finAppInfo).show()
            }
        }
    }
    // </editor-fold>

    fun adjustDialogSize(dialog: AppCompatDialog?, isPortrait: Boolean) {
        // With a null dialog or window, every step below does nothing.
        val params: WindowManager.LayoutParams? = dialog?.window?.getAttributes()
        params?.width = ScreenUtils.getScreenWidth()
        if (isPortrait && params != null) {
            // 竖屏时，高度取屏幕宽高中的较小值
            params.height = min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth())
        }
        // 最终尺寸由下方 setLayout 决定
        params?.height = ScreenUtils.getScreenHeight()
        // Centers the window on screen.
        params?.gravity = Gravity.CENTER
        dialog?.window?.setAttributes(params)

        // Portrait uses the shorter screen side for height. On a 1080x2340 screen that gives
        // setLayout(1080, 1080), a square. In landscape on 2340x1080 it gives setLayout(2340,
        // 1080), the full screen.
        if (isPortrait) {
            dialog?.window?.setLayout(
                ScreenUtils.getScreenWidth(),
                min(ScreenUtils.getScreenHeight(), ScreenUtils.getScreenWidth())
            )
        } else {
            dialog?.window?.setLayout(
                ScreenUtils.getScreenWidth(),
                ScreenUtils.getScreenHeight()
            )
        }
    }
}
