/*
 * Sets up each process this app runs in, choosing work by process: attachBaseContext applies the
 * stored locale and per-process WebView setup, and onCreate initialises MMKV storage, analytics
 * identity and, in the applet process, the applet runtime. Only the process whose name equals the
 * package name goes on to register main-process services, the application-scoped EventViewModel
 * and the forever-lived event bus observers. The companion object holds process-wide state that
 * other code reads. Push setup is not started from onCreate: callers invoke initPush later, and a
 * flag keeps it to one run per process.
 */
package com.games.yikegames.base

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.multidex.MultiDex
import app.loader.MmkvDirHelper
import app.network.ApiClient
import app.push.PushNotificationHelper
import app.session.AppStorage
import app.session.GameCache
import app.startup.BackgroundInitializer
import app.util.AdSdkManager
import app.util.ConfigSdkManager
import app.util.CrashLogViewer
import app.util.JsonUtils
import app.util.LocaleContextWrapper
import app.util.LocaleHelper
import app.util.ProcessUtils2
import app.util.SensorsInitializer
import app.util.ThirdPartyInitializer
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.syvonix.lib.applet.client.FinAppClient
import com.games.yikegames.BuildConfig
import com.games.yikegames.ad.AppOpenManager
import com.games.yikegames.iap.billing.BillingClientLifecycle
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.FinAppUtil
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.MainAppLifeMonitor
import com.games.yikegames.uitl.MiniProgramHelper
import com.games.yikegames.widget.refresh.CustomFooter
import com.games.yikegames.widget.refresh.CustomHeader
import com.games.yikegames.widget.webview.WebViewInterceptRequestProxy
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.jeremyliao.liveeventbus.LiveEventBus
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.thirdparty.SensorsThirdParty
import com.sensorsdata.analytics.android.thirdparty.bean.SAThirdPartyName
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class APP : Application(), ViewModelStoreOwner {

    private val appViewModelProvider: ViewModelProvider by lazy {
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(this)
        )
    }

    /*App语言切换*/
    override fun attachBaseContext(base: Context?) {
        // A null base goes to super unchanged; otherwise the context is wrapped with the locale
        // LocaleHelper reads from it, so resources resolve in the chosen language from the start.
        if (base == null) super.attachBaseContext(base) else super.attachBaseContext(
            LocaleContextWrapper.wrap(
                base,
                LocaleHelper.getLocale(base)
            )
        )
        MultiDex.install(this)

        // The process name and main-process flag go to the helper before onCreate runs, so any
        // WebView data directory choice is made before a WebView can be created in this process.
        val isMain = ProcessUtils2.isMainProcess(this)
        val processName = ProcessUtils2.getProcessName(this)
        ProcessUtils2.setWebViewDataDirectory(isMain, processName)
        android.support.multidex.MultiDex.install(this)
    }

    /**
     * Finds this process's name by matching our pid against the running app processes. It returns
     * an empty string when no entry matches or the lookup throws, for example when the list is
     * null and iterating it fails.
     */
    private fun getCurProcessName(context: Context): String {
        try {
            val pid = Process.myPid()
            val mActivityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in mActivityManager.runningAppProcesses) {
                if (appProcess.pid == pid) {
                    return appProcess.processName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun initEventBus() {
        // These observers are registered on the application and never removed, so they live for
        // the whole main process.
        // A game's share button: the store link's referrer names the game, as
        // InstallReferrerReceiver reads it back.
        LiveEventBus.get<String>("event_share_link").observeForever { code ->
            CrashLogViewer.share(this, (AppStorage.getAppConfig().share_content ?: "") +
                " https://play.google.com/store/apps/details?id=$packageName&referrer=" +
                Uri.encode("utm_medium=app_share&code=$code"))
        }

        // Records a game start for the applet id carried by the event.
        LiveEventBus.get<String>("event_unity_game_show_page")
            .observeForever { appId ->
                EventTracker.trackFinclipGameStart(appId)
            }

        // Closes the applet whose id the event carries.
        LiveEventBus.get<String>("event_close_mini").observeForever {
            FinAppUtil.closeApplet2(it)
        }

        // An applet's recommendation page asks (from the applet process) to pin its game.
        LiveEventBus.get<GamesBean>("event_mini_menu_adddesktop").observeForever { game ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) MiniProgramHelper.createDesktopShortcut(this, game)
        }

        LiveEventBus.get<String>("event_mini_menu_exit").observeForever {
            // The main task is brought forward 500 ms later on the main looper, not at once from
            // the observer.
            Handler(Looper.getMainLooper()).postDelayed({
                FinAppUtil.bringMainTaskToFront(this)
            }, 500)
        }

        LiveEventBus.get<String>("event_load_mini_page_failure")
            .observeForever { appId ->
                try {
                    // Both fields default to empty, so the event is still tracked when the game
                    // cannot be found.
                    var gameCode = ""
                    var gameName = ""
                    val gameInfoJson: String = AppStorage.getString(
                        "appid_game_info", ""
                    )
                    // The cached map from applet id to game is stored as JSON under
                    // "appid_game_info"; an empty string means no cache and leaves both fields
                    // empty.
                    val gameCache = if (!TextUtils.isEmpty(gameInfoJson)) {
                        JsonUtils.toGameCache(gameInfoJson)
                    } else {
                        null
                    }
                    // Example: an appId missing from the cache gives a null bean, so game_id and
                    // game_name are both sent as empty strings.
                    if (gameCache != null && !TextUtils.isEmpty(appId)) {
                        val gamesBean: GamesBean? = gameCache.get(appId)
                        gameCode = gamesBean?.code ?: ""
                        gameName = EventTracker.getShenceGameName(gamesBean) ?: ""
                    }
                    val sensorParams = HashMap<String, String>()
                    sensorParams["refresh_type"] = "finclip"
                    sensorParams["game_id"] = gameCode
                    sensorParams["game_name"] = gameName
                    sensorParams["type"] = "finclip"
                    EventTracker.trackEvent("app_refresh_show", sensorParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        /*点击重新拉取小程序*/
        LiveEventBus.get<String>("event_reload_mini").observeForever { appId ->
            try {
                // Same lookup as the failure observer above, but the bean is kept for the click
                // report at the end.
                var gameCode = ""
                var gameName = ""
                val gameInfoJson = AppStorage.getString(
                    "appid_game_info", ""
                )
                val gameCache = if (!TextUtils.isEmpty(gameInfoJson)) {
                    JsonUtils.toGameCache(gameInfoJson)
                } else {
                    null
                }
                var gamesBean: GamesBean? = null
                if (gameCache != null && !TextUtils.isEmpty(appId)) {
                    gamesBean = gameCache.get(appId)
                    gameCode = gamesBean?.code ?: ""
                    gameName = EventTracker.getShenceGameName(gamesBean) ?: ""
                }

                val sensorParams = HashMap<String, String>()
                sensorParams["refresh_type"] = "finclip"
                sensorParams["game_id"] = gameCode
                sensorParams["game_name"] = gameName
                sensorParams["type"] = "finclip"
                // The click is tracked before the applet is finished, so it is recorded even if
                // finishing throws; the catch below then skips the report.
                EventTracker.trackEvent("app_refresh_click", sensorParams)

                //关闭当前小程序
                FinAppClient.appletApiManager.finishRunningApplet(appId)

                // A game not found in the cache is reported with an empty code and a null bean.
                GoodsClickReporter.reportClick(appId, gamesBean?.code ?: "", gamesBean)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * context holds the application context, not an Activity, so it can be kept statically for
         * the whole process.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        lateinit var application: Application
        /**
         * Assigned only on the main-process path of onCreate; reading it in any other process
         * throws because it is never initialised there.
         */
        lateinit var eventViewModel: EventViewModel
        /**
         * Filled by preInit from the categories response; it stays null until a response carries
         * data.
         */
        var categoryList: List<CategoryBean>? = null
        var isInitMiniProgram = false
        /**
         * The no-argument Handler binds to the looper of the thread that initialises this class,
         * the thread creating the Application.
         */
        var handler = Handler()

        var appIsOpened = false
        var appOpenManager: AppOpenManager? = null
        var uploadAppOpenFailure: Boolean = false
        var uploadAppOpenNumberFailure: Boolean = false
        var spanCount = 4
    }

    override fun onCreate() {
        super.onCreate()
        // Statics are set first so that helpers called below can already reach the application.
        context = applicationContext
        application = this

        // Must come before the AppStorage reads below, since it initialises MMKV and then
        // AppStorage's store.
        initMMKV(this)

        // With the log switch off, the LogUtils calls later in this class print nothing.
        LogUtils.getConfig().setLog2FileSwitch(false)
        LogUtils.getConfig().setLogSwitch(false)
        LogUtils.getConfig().setConsoleSwitch(false)

        val shencePref = getSharedPreferences("shence_data", Context.MODE_PRIVATE)
        // The analytics server address comes from the "shence_data" preferences when one was saved
        // there, otherwise from the built-in default.
        val nnn = shencePref.getString(
            "shence_url_key",
            "http://sa.example/sa?project=ina_production"
        )
        SensorsInitializer.init(this, nnn)
        try {
            // The device id is bound as identity_did on every start; a logged-in user is also
            // logged in under identity_uid, with an empty id if the login info is missing. An
            // analytics failure is only printed, so start-up goes on.
            SensorsDataAPI.sharedInstance().bind(
                "identity_did",
                DeviceUtils.getUniqueDeviceId()
            )
            if (AppStorage.isLoggedIn()) {
                SensorsDataAPI.sharedInstance().loginWithKey(
                    "identity_uid",
                    AppStorage.getLoginInfo()?.id ?: ""
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val adjustConfig = HashMap<String, Any>()
        // Shares an empty configuration map with the Adjust integration.
        SensorsThirdParty.share(SAThirdPartyName.ADJUST, adjustConfig)

        //小程序进程，初始化小程序
        if (FinAppClient.isFinAppProcess(this)) {
            // Runs in the applet process only: it sets up the applet runtime, then tells other
            // processes which game it is running.
            LogUtils.d("小程序进程 执行初始化操作", getCurProcessName(this))
            MiniProgramHelper.init(this)
            try {
                val gameInfoJson = AppStorage.getString(
                    "current_game_info", ""
                )

                // The current game comes from "current_game_info"; when that is empty nothing is
                // posted. A bean that fails to parse posts an empty appId.
                if (!TextUtils.isEmpty(gameInfoJson)) {
                    val gamesBean = JsonUtils.fromJson(gameInfoJson, GamesBean::class.java)
                    LogUtils.d("小程序进程 发送广播")
                    LiveEventBus.get<String>("mini_program_finapp_init")
                        .postAcrossProcess(gamesBean?.appId ?: "")
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //非主进程不进行初始化
        if (packageName != getCurProcessName(this)) {
            LogUtils.d("非本进程不进行初始化", getCurProcessName(this))
            return
        }

        // Each step from here runs once per main process, because onCreate runs once per
        // Application instance.
        MainAppLifeMonitor.instance.register(this)

        // First read of the lazy provider, so the shared EventViewModel is created in the
        // application's store here.
        eventViewModel = appViewModelProvider.get(EventViewModel::class.java)

        Utils.init(this)

        if (BuildConfig.FLAVOR.lowercase() == "google") {
        }
        // Video players use the platform system player manager.
        PlayerFactory.setPlayManager(SystemPlayerManager::class.java)

        //普通广告sdk初始化
        AdSdkManager.getInstance().init()
        //配置sdk初始化
        ConfigSdkManager.getInstance().init()

        WebViewInterceptRequestProxy.init(this)

        // Observers are registered after the SDK and WebView proxy setup above, and only in the
        // main process, so the applet process never handles these events itself.
        initEventBus()

        ThirdPartyInitializer.init(this)

        //触发广告计时
        AppStorage.saveTriggerAdTime()

        // Background initialisation is started last, after all synchronous setup.
        BackgroundInitializer.init(this)
    }

    private val mPushCallback: ICallBackResultService = object : ICallBackResultService {
        override fun onRegister(code: Int, registerId: String?) {
            // Code 0 means the vendor registration succeeded; the id is then sent to the server,
            // and only a non-null id is sent. The server's answer, success or failure, is only
            // logged.
            if (code == 0) {
                LogUtils.d("register success", "registerId:$registerId")
                if (registerId != null) {
                    ApiClient.registerPush(registerId).enqueue(object : Callback<ApiResponse<Void?>> {
                        override fun onResponse(
                            call: Call<ApiResponse<Void?>>,
                            response: Response<ApiResponse<Void?>>
                        ) {
                            LogUtils.d("AppRepository", response.body())
                        }

                        override fun onFailure(
                            call: Call<ApiResponse<Void?>>,
                            t: Throwable
                        ) {
                            LogUtils.d("AppRepository", "onFailure:" + t.message)
                        }
                    })
                }
            } else {
                LogUtils.d("register fail", "code=$code,msg=$registerId")
            }
        }

        override fun onUnRegister(code: Int) {
            if (code == 0) {
                LogUtils.d("unregister success", "code=$code")
            } else {
                LogUtils.d("unregister fail", "code=$code")
            }
        }

        override fun onGetPushStatus(code: Int, status: Int) {
            // Push counts as running only when both the call code and the status are 0.
            if (code == 0 && status == 0) {
                LogUtils.d("Push status start", "code=$code,status=$status")
            } else {
                LogUtils.d("Push status stop", "code=$code,status=$status")
            }
        }

        override fun onGetNotificationStatus(code: Int, status: Int) {
            // The notification switch counts as open only when both the code and the status are 0.
            if (code == 0 && status == 0) {
                LogUtils.d("notification status open", "code=$code,status=$status")
            } else {
                LogUtils.d("notification status close", "code=$code,status=$status")
            }
        }

        override fun onError(code: Int, s: String?) {
            LogUtils.d("notification status onError", "code=$code,s=$s")
        }

        override fun onSetPushTime(code: Int, result: String?) {
            LogUtils.d("SetPushTime", "code=$code,result:$result")
        }

    }

    private fun initMMKV(context: Application) {
        try {
            // Tries the default MMKV set-up first. If that throws, it retries with an explicit
            // files/mmkv directory and a library loader from MmkvDirHelper. If both fail, it goes
            // on without stopping start-up.
            MMKV.initialize(context)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                MMKV.initialize(context, context.filesDir.absolutePath + "/mmkv") { libName ->
                    MmkvDirHelper.loadLibrary(this, libName)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        MMKV.setLogLevel(MMKVLogLevel.LevelNone)

        // Both caches are started only after MMKV, since they sit on top of it.
        GameCache.init()
        AppStorage.initKv()
    }
   // Onesignal 推送
    private fun initOneSignal(){
        // 初始化Onesignal SDK
        PushNotificationHelper.initialize(this, "YOUR_ONESIGNAL_APP_ID")

        // 注册点击监听器
        PushNotificationHelper.getNotificationsManager().addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // The click is tracked before navigation. A notification without a "url" in its
                // data, or with an empty one, is tracked but opens nothing.
                shencePushClick(event.notification)
                // The page the notification's data names opens on the main screen, as a link does.
                event.notification.additionalData?.optString("url")?.takeIf { it.isNotEmpty() }?.let {
                    MainActivity.startWithIntent(this@APP, "push", Intent().putExtra("url", it))
                }
            }
        })

        // 注册展示监听器
        PushNotificationHelper.getNotificationsManager().addForegroundLifecycleListener(object : INotificationLifecycleListener {
            override fun onWillDisplay(event: INotificationWillDisplayEvent) {
                // Exposure is tracked when a notification is about to be shown while the app is in
                // the foreground.
                shencePushExposure(event.notification)
            }
        })

        // Consent is granted as soon as the SDK starts, so it can run without waiting on the user.
        PushNotificationHelper.setConsentGiven(true)

        var appVersionName = AppUtils.getAppVersionName();

        // 添加用于应用内消息显示的触发器
        PushNotificationHelper.getInAppMessages().addTrigger("current_app_version", appVersionName);
    }


    /**
     * Belongs to the Application instance, so it is per process, and it starts false in each new
     * process.
     */
    private var pushStarted = false

    fun initPush() {
        // Once a process: each main screen asks, and the SDKs would take the listeners again.
        if (pushStarted) return
        pushStarted = true
        // 初始化
        HeytapPushManager.init(this, false);
        // 暂停推送服务
        HeytapPushManager.pausePush();
        LogUtils.d("initOneSignal")
        initOneSignal()
        // The device's push subscription is opted in after the listeners are attached.
        PushNotificationHelper.getUserManager().pushSubscription.optIn();
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The applet process does not re-apply the stored language on configuration changes.
        if (FinAppClient.isFinAppProcess(this)) {
            return
        }
        LocaleContextWrapper.wrap(this, AppStorage.getLanguage())
    }

    //google play billingClientLifecycle
    fun getBillingClientLifecycle(): BillingClientLifecycle {
        return BillingClientLifecycle.getInstance(this)
    }

    /**
     * Backs appViewModelProvider. Nothing in this class clears it, so its view models live for the
     * whole process.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()

    private fun preInit() {
        try {
            // Fetches all categories in advance; the result is announced on
            // "event_fetch_cate_result". A throw while starting the call is caught and nothing is
            // posted.
            ApiClient.getAllCategories().enqueue(object : Callback<ApiResponse<List<CategoryBean>>> {
                    override fun onResponse(
                        call: Call<ApiResponse<List<CategoryBean>>>,
                        response: Response<ApiResponse<List<CategoryBean>>>
                    ) {
                        LogUtils.e("预获取分类成功")
                        try {
                            val list = response.body()?.data
                            // A response without data keeps any list stored before, so the result
                            // below can be true from an earlier fetch. Example: the first response
                            // has null data and no list exists yet, so false is posted.
                            if (list != null) {
                                categoryList = list
                            }
                            if (categoryList != null) {
                                LiveEventBus.get<Boolean>("event_fetch_cate_result").post(true)
                            } else {
                                LiveEventBus.get<Boolean>("event_fetch_cate_result").post(false)
                            }
                            LogUtils.d("app_request_finish")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<List<CategoryBean>>>, t: Throwable) {
                        // A network failure always posts false and reports the category call with
                        // result code -1.
                        LiveEventBus.get<Boolean>("event_fetch_cate_result").post(false)
                        LogUtils.e("预获取分类 失败", "onFailure:" + t.message)
                        EventTracker.trackInterfaceResult("getCateAll", -1, t.message)
                        LogUtils.d("app_request_finish")
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        // Runs when the Application object is built, before attachBaseContext, in every process.
        // It sets the process-wide default header and footer for each SmartRefreshLayout that has
        // none of its own.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(object : DefaultRefreshHeaderCreator {
            override fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader {
                return CustomHeader(context)
            }
        })
        SmartRefreshLayout.setDefaultRefreshFooterCreator(object: DefaultRefreshFooterCreator {
            override fun createRefreshFooter(context: Context, layout: RefreshLayout): RefreshFooter {
                return CustomFooter(context)
            }
        })
    }

    /**
     * Onesignal Push SenSors
     * */
    private fun shencePushClick(notificationOpenedResult: com.onesignal.notifications.INotification) {
        // A missing id, title or body is sent as an empty string, and a tracking error is only
        // printed, so a notification click is never broken by analytics.
        try {
            val sensorParams = HashMap<String, String>()
            sensorParams["push_id"] = notificationOpenedResult.notificationId ?: ""
            sensorParams["push_title"] = notificationOpenedResult.title ?: ""
            sensorParams["push_content"] = notificationOpenedResult.body ?: ""
            EventTracker.trackEvent("PushClick", sensorParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same field mapping as shencePushClick, but recorded as a PushExposure event for a
     * notification about to be shown.
     */
    private fun shencePushExposure(notificationOpenedResult: com.onesignal.notifications.IDisplayableNotification) {
        try {
            val sensorParams = HashMap<String, String>()
            sensorParams["push_id"] = notificationOpenedResult.notificationId ?: ""
            sensorParams["push_title"] = notificationOpenedResult.title ?: ""
            sensorParams["push_content"] = notificationOpenedResult.body ?: ""
            EventTracker.trackEvent("PushExposure", sensorParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
