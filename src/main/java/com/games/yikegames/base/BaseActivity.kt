/*
 * Provides the base for screens that bind a data-binding layout and host a web view whose
 * JavaScript bridge calls into native code. The overridden setContentView inflates and binds the
 * layout, styles the status bar, then runs init, which calls initView before initData. onCreate
 * subscribes every subclass to app-wide loading and toast flows. registerCommonPlugin and
 * registerHttpClientPlugin install named bridge handlers for ads, device and screen info, login,
 * navigation and proxied HTTP requests. Handlers that open another activity for a result keep the
 * JS callback in a field so onActivityResult can answer it later, and all instances share one
 * lazily built OkHttpClient.
 */
package com.games.yikegames.base

import ad.api.AdResult
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.activity.AdActivity
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.SettingActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.widget.jsbridge.JsCallback
import com.games.yikegames.widget.webview.RobustWebView
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.gyf.immersionbar.ImmersionBar
import app.config.AdConfig
import app.dialog.LoadingDialog
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import java.io.File
import java.io.IOException
import java.util.HashMap
import app.network.HeaderInterceptor
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import app.session.AppStorage
import app.session.GameCache
import app.util.CrashLogViewer
import app.util.JsonUtils
import app.util.LocaleContextWrapper
import app.util.StoreJumper
import app.util.TopOnAdManager
import app.util.launchInActivity

/**
 * The class calls startActivityForResult, onActivityResult, overridePendingTransition and
 * onBackPressed, and this suppression silences the deprecation warnings for those calls.
 */
@Suppress("DEPRECATION")
abstract class BaseActivity<DB : ViewDataBinding>(@LayoutRes contentLayoutResId: Int = 0) : AppCompatActivity(contentLayoutResId) {

    /**
     * Holds the inflated layout root. It is set only in setContentView, so reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    /**
     * Holds the binding for rootView. Like rootView, it is unset until setContentView runs.
     */
    lateinit var binding: DB

    /**
     * Keeps the dialog currently shown, so showDialog can cancel it before showing a new one
     * instead of stacking dialogs.
     */
    private var loadDialog: LoadingDialog? = null
    /**
     * Holds the JS callback of the latest showAd request, which onActivityResult answers with the
     * ad result. Each showAd call overwrites it, so only the most recent request gets the reply.
     */
    private var callback: JsCallback? = null
    private var rewardFunction: JsCallback? = null
    /**
     * Request code matched in onActivityResult, together with REQUEST_CODE_INTERSTITIAL, to route
     * an ad activity result to callback.
     */
    private val REQUEST_CODE_REWARDED = 1001
    private var interstitialFunction: JsCallback? = null
    /**
     * Request code that showAd passes to AdActivity.startInterstitial, for both the Interstitial
     * and the Rewarded style.
     */
    private val REQUEST_CODE_INTERSTITIAL = 2002
    /**
     * Set by openLoginPage only when the user is logged out, and answered from onActivityResult
     * once LoginActivity returns.
     */
    private var loginCallBackFunction: JsCallback? = null
    /**
     * Makes onActivityResult report login state only after openLoginPage started the login. It is
     * reset there, so a later result with the same code does not call the callback again.
     */
    private var isFromLogin = false

    /**
     * Runs from init right after initView, so views are ready when data loading starts.
     */
    protected abstract fun initData()

    /**
     * Any exception from here, JSONException included, is caught in init, and initData is then
     * skipped.
     */
    @Throws(JSONException::class)
    protected abstract fun initView()

    /**
     * Lazy and synchronized on the class, so two instances reaching it at once still build only
     * one client. The first build is stored in sharedHttpClient and later instances reuse it.
     * HeaderInterceptor runs as an application interceptor, so the Chucker network interceptor
     * sees requests with those headers already added.
     */
    private val okHttpClient: OkHttpClient by lazy {
        synchronized(BaseActivity::class.java) {
            sharedHttpClient ?: run {
                // 100 × 1024 × 1024 = 104,857,600 bytes of disk cache, kept under
                // cacheDir/H5WebView.
                val cacheSize = 100L * 1024 * 1024
                OkHttpClient.Builder()
                    .addNetworkInterceptor(getChuckerInterceptor(application))
                    .addInterceptor(HeaderInterceptor())
                    .cache(Cache(File(application.cacheDir, "H5WebView"), cacheSize)).build()
            }.also { sharedHttpClient = it }
        }
    }

    companion object {
        /**
         * Shared across the whole process and written only inside the synchronized block in
         * okHttpClient.
         */
        private var sharedHttpClient: OkHttpClient? = null
    }


    /**
     * super.onCreate may already have inflated and bound the layout through the constructor id,
     * and only then are the observers launched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initLoadingObserver()
        initToastObserver()
    }

    /**
     * The interceptor records each request and response through a ChuckerCollector. Stored bodies
     * are capped at 250,000 bytes, and response bodies are read even when the caller does not
     * consume them.
     */
    private fun getChuckerInterceptor(application: Application): Interceptor {

        //Create a Chuckerinterceptor instance
        val chuckerInterceptor = ChuckerInterceptor.Builder(application)
            .collector(ChuckerCollector(application))
            .maxContentLength(250000L)
            .alwaysReadResponseBody(true)
            .build()
        return chuckerInterceptor
    }

    /**
     * The layout is inflated with no parent, then passed to the setContentView(View) overload, so
     * this override does not call itself. DataBindingUtil.bind is forced with !!, so the layout
     * must be a data-binding layout.
     */
    override fun setContentView(layoutResId: Int) {

        // 先加载布局，再通过 DataBindingUtil.bind() 生成 ViewDataBinding
        val binding = layoutInflater.inflate(layoutResId, null)
        // rootView is assigned before the view is attached, so subclasses can use it from
        // initView.
        rootView = binding
        setContentView(rootView)
        this.binding = DataBindingUtil.bind(rootView)!!
        // Sets dark status-bar text; the second argument is passed as ImmersionBar's status-bar
        // alpha.
        ImmersionBar.with(this)
            .statusBarDarkFont(true, 0.2f)
            .init()

        // 再调用 init()，否则会出现 binding 为 null
        init()
    }

    /**
     * Subclasses may override this. By default both abstract calls share one try block, so a
     * failure in initView also skips initData and is only logged.
     */
    open fun init() {
        try {
            initView()
            initData()
        } catch (e: Exception) {
            LogUtils.e("Initializing failure")
            e.printStackTrace()
        }
    }


    /**
     * Shows "Loading..." as a dialog the user cannot dismiss.
     */
    fun showDialog() {
        showDialog("Loading...", false)
    }

    /**
     * The previous dialog is cancelled first, so at most one dialog is referenced. isCancel
     * decides whether the user can dismiss it.
     */
    fun showDialog(msg: String, isCancel: Boolean) {

        loadDialog?.cancel()
        loadDialog = LoadingDialog(this).message(msg).cancelable(isCancel)
        loadDialog?.show()
    }

    /**
     * Only cancels the dialog; the reference stays until the next showDialog replaces it.
     */
    fun hideDialog() {
        loadDialog?.cancel()
    }

    /**
     * Collects each LoadingBean from the shared event flow: isShow true shows its message in a
     * cancelable dialog, and false hides it. Dialogs shown this way can therefore always be
     * dismissed.
     */
    private fun initLoadingObserver() {
        launchInActivity {
            APP.eventViewModel.loadingFlow.collect { loadingBean ->
                if (loadingBean.isShow) showDialog(loadingBean.message, true)
                else hideDialog()
            }
        }
    }

    /**
     * Shows each non-empty message as a short toast; null and empty strings are ignored.
     */
    private fun initToastObserver() {
        launchInActivity {
            APP.eventViewModel.toastFlow.collect { txt ->
                txt?.takeIf { it.isNotEmpty() }?.let {
                    ToastUtils.showShort(it)
                }
            }
        }
    }

    /**
     * Wraps the base context with the stored language before super, so every subclass resolves
     * resources in that language from the start. getLanguage answers the page with the same value.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = AppStorage.getLanguage2()
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, lang))
    }

    /**
     * The ImageView's selected state serves as the toggle. Selected means the password shows as
     * plain text, unselected means it is masked.
     */
    fun etShowOrHide(editText: EditText, imageView: ImageView) {

        imageView.isSelected = !imageView.isSelected
        editText.transformationMethod = if (imageView.isSelected) {
            HideReturnsTransformationMethod.getInstance() //显示密码
        } else {
            PasswordTransformationMethod.getInstance() //隐藏密码
        }
        // Changing the transformation method can move the cursor. This puts it back at the end,
        // for example at 3 for "abc".
        editText.setSelection(editText.text.toString().length)
    }


    private fun showRewardedAdOnUi(adId: String, scenarioId: String, jsCallback: JsCallback) {
        val safeId = if (adId.isNullOrEmpty()) "" else adId
        if (TopOnAdManager.ensureRewardedReady()) {
            AdActivity.startRewarded(this, safeId, scenarioId, REQUEST_CODE_REWARDED)
        } else {
            LogUtils.e("Rewarded is not ready")
            jsCallback.onCallBack(AdResult.failureWithError(safeId, "Not Ready"))
        }
    }

    /**
     * Request code that openLoginPage uses to start LoginActivity.
     */
    private var LOGIN_REQUEST_CODE = 1001;
    /**
     * Two separate try blocks keep a failure in the login branch from skipping the ad branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if(LOGIN_REQUEST_CODE == requestCode) {
                if (isFromLogin) {
                    isFromLogin = false
                    // Unlike the isLogin and openLoginPage replies, this reply also carries the
                    // session token under "token".
                    val mObj = JSONObject()
                    mObj.put("isLogin", AppStorage.isLoggedIn())
                    mObj.put("avatar", AppStorage.getUserAvatar())
                    mObj.put("name", AppStorage.getUsername())
                    mObj.put("token", AppStorage.getSession())
                    loginCallBackFunction?.onCallBack(mObj.toString())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Only a result with a "data" string extra is forwarded. The success and failure codes
            // pass the same string unchanged to callback, and any other result code sends nothing.
            if (requestCode == REQUEST_CODE_REWARDED || requestCode == REQUEST_CODE_INTERSTITIAL) {
                data?.getStringExtra("data")?.let { result ->
                    when (resultCode) {
                        AdActivity.getFailureCode() -> {
                            // 广告失败时执行
                            callback?.onCallBack(result)
                            LogUtils.d("BaseActivity RESULT_CODE_FAIL")
                        }
                        AdActivity.getSuccessCode() -> {
                            // 广告触发时执行
                            callback?.onCallBack(result)
                            LogUtils.d("BaseActivity RESULT_CODE_SUCCESS")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Call once the web view exists and before the page uses the bridge. Each handler gets the
     * page's data string and a JsCallback. The two FrameLayouts are the containers that showAd's
     * Banner style fills.
     */
    fun registerCommonPlugin(robustWebView: RobustWebView, topBannerView: FrameLayout, bottomBannerView: FrameLayout) {

        // When ads are disabled, the handler replies with a failure that carries adId and an empty
        // error. Interstitial and Rewarded styles load through TopOnAdManager. Banner replies at
        // once with {"result": adId, "code": 1} and loads nothing. Other styles, or a JSON parse
        // error, send no reply.
        robustWebView.registerHandler("loadAd") { data, jsCallback ->
            try {
                LogUtils.d("registerHandler loadAd", data)
                val jsonObject = JSONObject(data)
                val adStyle = jsonObject.optString("adStyle")
                var adId: String = jsonObject.optString("adId") ?: ""
                var scenarioId: String = jsonObject.optString("scenarioId") ?: ""
                if (!AdConfig.isAdEnabled()) {
                    jsCallback.onCallBack(AdResult.failureWithError(adId, ""))
                    return@registerHandler
                }
                // When the page sends no scenarioId, the current game's code is used instead. If
                // the lookup throws, the empty value is kept.
                try {
                    // 未传入场景 ID 时使用当前游戏的 code
                    val gamesBean = GameCache.getCurrentGame()
                    if (TextUtils.isEmpty(scenarioId) && gamesBean != null) {
                        scenarioId = gamesBean.code
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The style match ignores case, so "rewarded" also takes this branch.
                if ("Interstitial".equals(adStyle, true) || "Rewarded".equals(adStyle, true)) {
                    if (adId.isNullOrEmpty()) {
                        adId = ""
                    }
                    // Only the load-result callbacks answer the page. Click, close, show and
                    // video-error events are ignored here.
                    TopOnAdManager.loadAd(this, adId, scenarioId, object : TopOnAdManager.InterstitialAdCallback {
                        override fun onAdLoadFailed(errorCode: Int, message: String) {
                            jsCallback.onCallBack(AdResult.failureWithError(adId, message))
                        }

                        override fun onAdLoaded(code: Int, message: String) {
                            jsCallback.onCallBack(AdResult.successWithMessage(adId, message))
                        }

                        override fun onInterstitialAdClicked() {
                        }

                        override fun onInterstitialAdClose(adObject: AdObject) {
                        }

                        override fun onInterstitialAdShow(message: JSONObject) {
                        }

                        override fun onInterstitialAdVideoError() {
                        }
                    })
                } else if ("Banner".equals(adStyle, true)) {
                    if (adId.isNullOrEmpty()) {
                        adId = ""
                    }
                    val mObj = JSONObject()
                    mObj.put("result", adId)
                    mObj.put("code", 1)
                    jsCallback.onCallBack(mObj.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Both Interstitial and Rewarded are answered from isInterstitialReady. Any other style,
        // or disabled ads, gets a failure.
        robustWebView.registerHandler("adIsReady") { data, jsCallback ->
            try {
                LogUtils.d("registerHandler adIsReady", data)
                if (!AdConfig.isAdEnabled()) {
                    jsCallback.onCallBack(AdResult.failure())
                    return@registerHandler
                }
                val adStyle = JSONObject(data).optString("adStyle")
                if ("Interstitial".equals(adStyle, true) || "Rewarded".equals(adStyle, true)) {
                    if (TopOnAdManager.isInterstitialReady()) {
                        LogUtils.d("Interstitial adIsReady true")
                        jsCallback.onCallBack(AdResult.success())
                    } else {
                        LogUtils.d("Interstitial adIsReady false")
                        jsCallback.onCallBack(AdResult.failure())
                    }
                } else {
                    LogUtils.e("adIsReady 样式 未知")
                    jsCallback.onCallBack(AdResult.failure())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // callback is replaced before the style is checked, so even a Banner request takes over
        // the reply slot from an earlier showAd.
        robustWebView.registerHandler("showAd") { data, jsCallback ->
            try {
                LogUtils.d("registerHandler showAd", data)
                if (!AdConfig.isAdEnabled()) {
                    jsCallback.onCallBack(AdResult.failure())
                    return@registerHandler
                }
                val jsonObject = JSONObject(data)
                val adStyle = jsonObject.optString("adStyle")
                var adId: String = jsonObject.optString("adId") ?: ""
                var scenarioId: String = jsonObject.optString("scenarioId") ?: ""
                callback = jsCallback
                try {
                    // 未传入场景 ID 时使用当前游戏的 code
                    val gamesBean = GameCache.getCurrentGame()
                    if (TextUtils.isEmpty(scenarioId) && gamesBean != null) {
                        scenarioId = gamesBean.code
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Both ad styles start AdActivity through startInterstitial on the UI thread, and
                // the result reaches the page later through onActivityResult. If the ad is not
                // ready, the page gets "Not Ready" right away.
                if ("Interstitial".equals(adStyle, true) || "Rewarded".equals(adStyle, true)) {
                    runOnUiThread {
                        if (adId.isNullOrEmpty()) {
                            adId = ""
                        }
                        if (TopOnAdManager.ensureInterstitialReady()) {
                            AdActivity.startInterstitial(this, adId, scenarioId, REQUEST_CODE_INTERSTITIAL)
                        } else {
                            LogUtils.e("Interstitial is not ready")
                            jsCallback.onCallBack(AdResult.failureWithError(adId, "Not Ready"))
                        }
                    }
                } else if ("Banner".equals(adStyle, true)) {
                    // position "both" fills both containers, "top" and "bottom" fill one each, and
                    // any other value shows nothing.
                    runOnUiThread {
                        if (adId.isNullOrEmpty()) {
                            adId = ""
                        }
                        when (jsonObject.optString("position") ?: "") {
                            "both" -> {
                                TopOnAdManager.showBanner(this, adId, scenarioId, topBannerView)
                                TopOnAdManager.showBanner(this, adId, scenarioId, bottomBannerView)
                            }
                            "top" -> TopOnAdManager.showBanner(this, adId, scenarioId, topBannerView)
                            "bottom" -> TopOnAdManager.showBanner(this, adId, scenarioId, bottomBannerView)
                        }
                    }
                    // Success is sent right after the banner work is posted, before it runs, and
                    // even when position matched nothing.
                    jsCallback.onCallBack(AdResult.success())
                } else {
                    jsCallback.onCallBack(AdResult.failure())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Replies with the version code as a decimal string.
        robustWebView.registerHandler("versionCode") { data, jsCallback ->
            jsCallback.onCallBack(AppUtils.getAppVersionCode().toString())
        }

        robustWebView.registerHandler("versionName") { data, jsCallback ->
            jsCallback.onCallBack(AppUtils.getAppVersionName())
        }

        // Replies with the session only when logged in, otherwise with an empty string.
        robustWebView.registerHandler("getToken") { data, jsCallback ->
            try {
                jsCallback.onCallBack(
                    if (AppStorage.isLoggedIn()) {
                        AppStorage.getSession()
                    } else {
                        ""
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        robustWebView.registerHandler("deviceId") { data, jsCallback ->
            try {
                jsCallback.onCallBack(DeviceUtils.getUniqueDeviceId())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        robustWebView.registerHandler("uId") { data, jsCallback ->
            try {
                jsCallback.onCallBack(AppStorage.getAppConfig().uid)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Shows the page's text as a long toast, then replies with an empty string.
        robustWebView.registerHandler("toast") { data, jsCallback ->
            try {
                ToastUtils.showLong(data)
                jsCallback.onCallBack("")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Replies with the status-bar height from StoreJumper as a decimal string.
        robustWebView.registerHandler("getStatusBarHeight") { data, jsCallback ->
            try {
                jsCallback.onCallBack(
                    StoreJumper.getStatusBarHeight(APP.context).toString()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This handler and the next three reply with the ScreenUtils sizes as decimal strings.
        robustWebView.registerHandler("getAppScreenHeight") { data, jsCallback ->
            jsCallback.onCallBack(ScreenUtils.getAppScreenHeight().toString())
        }
        robustWebView.registerHandler("getAppScreenWidth") { data, jsCallback ->
            jsCallback.onCallBack(ScreenUtils.getAppScreenWidth().toString())
        }
        robustWebView.registerHandler("getScreenHeight") { data, jsCallback ->
            jsCallback.onCallBack(ScreenUtils.getScreenHeight().toString())
        }
        robustWebView.registerHandler("getScreenWidth") { data, jsCallback ->
            jsCallback.onCallBack(ScreenUtils.getScreenWidth().toString())
        }

        // A null data value throws at !!; the exception is caught and no reply is sent.
        robustWebView.registerHandler("share") { data, jsCallback ->
            try {
                CrashLogViewer.share(this, data!!)
                jsCallback.onCallBack("1")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Logs a "clickavatar" event. A logged-in user gets an immediate reply without the token.
        // Otherwise the callback is stored and LoginActivity starts for a result, and
        // onActivityResult answers later, including the token.
        robustWebView.registerHandler("openLoginPage") { data, jsCallback ->
            EventTracker.logFirebaseSimpleEvent(APP.context, "clickavatar")
            if (AppStorage.isLoggedIn()) {
                val mObj = JSONObject()
                mObj.put("isLogin", AppStorage.isLoggedIn())
                mObj.put("avatar", AppStorage.getUserAvatar())
                mObj.put("name", AppStorage.getUsername())
                jsCallback.onCallBack(mObj.toString())
            } else {
                loginCallBackFunction = jsCallback
                isFromLogin = true
                startActivityForResult(
                    Intent(APP.context, LoginActivity::class.java),
                    LOGIN_REQUEST_CODE
                )
            }
        }
        // The data is parsed as a WebBean. A null result replies "0"; otherwise the page opens and
        // the reply is "1".
        robustWebView.registerHandler("openWebPage") { data, jsCallback ->
            try {
                val webBean = JsonUtils.fromJson(
                    data, WebBean::class.java
                )
                if (webBean == null) {
                    jsCallback.onCallBack("0")
                } else {
                    UrlWebActivity.start(this, webBean)
                    jsCallback.onCallBack("1")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Opens any URI with ACTION_VIEW. Any exception, including a parse failure, replies "0".
        robustWebView.registerHandler("openLink") { data, jsCallback ->
            try {
                val uri: Uri = Uri.parse(data)
                ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, uri))
                jsCallback.onCallBack("1")
            } catch (e: Exception) {
                jsCallback.onCallBack("0")
                e.printStackTrace()
            }
        }
        // Logged-in users open settings on the top activity, and others are sent to login. Either
        // way the reply is "1" unless an exception occurs.
        robustWebView.registerHandler("openSettingPage") { data, jsCallback ->
            try {

                if (AppStorage.isLoggedIn()) {
                    SettingActivity.start(ActivityUtils.getTopActivity())
                } else {
                    LoginActivity.launchFromApp()
                }
                jsCallback.onCallBack("1")
            } catch (e: Exception) {
                jsCallback.onCallBack("0")
                e.printStackTrace()
            }
        }
        robustWebView.registerHandler("share") { data, jsCallback ->
            CrashLogViewer.share(this, data!!)
            jsCallback.onCallBack("1")
        }
        // Replies before leaving, then starts MainActivity with "1", drops the transition
        // animation and finishes this screen.
        robustWebView.registerHandler("main") { data, jsCallback ->
            jsCallback.onCallBack("1")
            MainActivity.start(
                this@BaseActivity, "1"
            )
            overridePendingTransition(0, 0)
            finish()
        }
        // A data value of "1" finishes the screen directly. Any other value goes through
        // onBackPressed, so subclass back handling runs.
        robustWebView.registerHandler("back") { data, jsCallback ->
            jsCallback.onCallBack("1")
            if (data == "1") {
                finish()
            } else {
                onBackPressed()
            }
        }
        // A logged-out user still gets avatar and name, with whatever values AppStorage holds.
        robustWebView.registerHandler("isLogin") { data, jsCallback ->
            val mObj = JSONObject()
            mObj.put("isLogin", AppStorage.isLoggedIn())
            mObj.put("avatar", AppStorage.getUserAvatar())
            mObj.put("name", AppStorage.getUsername())
            jsCallback.onCallBack(mObj.toString())

        }
        robustWebView.registerHandler("getLanguage") { data, jsCallback ->
            jsCallback.onCallBack(AppStorage.getLanguage2())
        }

    }

    /**
     * Proxies page HTTP calls through the shared client and replies with {"status": code, "data":
     * parsed body}. Every failure path replies with an empty string, except a network failure,
     * which has its own shape.
     */
    fun registerHttpClientPlugin(robustWebView: RobustWebView) {
        robustWebView?.registerHandler("networkRequest") { requestData, callback ->
            try {
                val obj = JSONObject(requestData)
                // A missing url, contentType or params key makes get throw, and the outer catch
                // replies "". A relative url is joined to the fixed API host. A leading slash is
                // kept as is, and a slash is added otherwise, so "user/info" and "/user/info" give
                // the same address.
                var url: String = obj.get("url") as String? ?: "null"
                val type: String? = obj.get("contentType") as String?
                val script: String = obj.get("params") as String? ?: ""
                if (!url.startsWith("http")) {
                    url = if (url.startsWith("/")) {
                        "https://api.service.example$url"
                    } else {
                        "https://api.service.example/$url"
                    }
                }
                val builder = Request.Builder()
                // Both branches send a POST. With the JSON type, the params string is sent as the
                // raw body. Otherwise params is parsed as JSON and each top-level key becomes a
                // form field, with nested values sent as their JSON text.
                if (type == "application/json") {
                    val body: RequestBody = RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(), script
                    )
                    builder.url(url).post(body)
                } else {
                    builder.url(
                        url
                    )
                    val formBody = FormBody.Builder()
                    for (key in getMap(script).keys) {
                        formBody.add(key, getMap(script)[key].toString() + "")
                    }
                    builder.post(formBody.build())
                }

                val request: Request = builder.build()
                val call = okHttpClient.newCall(request)
                // Wrapping the call records Firebase performance data. OkHttp runs the callbacks
                // on its own threads, so each reply is posted to the UI thread.
                FirebasePerfOkHttpClient.enqueue(call,object : Callback {
                    // A network failure is reported as status 404, with the exception message
                    // under data.data.
                    override fun onFailure(call: Call, e: IOException) {
                        try {
                            val rootObj = JSONObject()
                            rootObj.put("status", 404)
                            val dataObj = JSONObject()
                            dataObj.put("data", e.message)
                            rootObj.put("data", dataObj)
                            runOnUiThread { callback.onCallBack(rootObj.toString()) }
                        } catch (ex: Exception) {
                            runOnUiThread { callback.onCallBack("") }
                            ex.printStackTrace()
                        }
                    }

                    // The body must parse as a JSON object. An HTML error page or a JSON array
                    // throws, and the page receives "". string() reads and consumes the body, so
                    // it can be read only once.
                    override fun onResponse(call: Call, response: Response) {

                        try {
                            val rootObj = JSONObject()
                            rootObj.put("status", response.code)
                            val data = response.body?.string() ?: ""
                            rootObj.put("data", JSONObject(data))
                            runOnUiThread {
                                callback.onCallBack(rootObj.toString())
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                callback.onCallBack("")
                            }
                            e.printStackTrace()
                        }
                    }
                })
            } catch (e: Exception) {
                // This catch covers errors while building the request and replies on the handler's
                // own thread.
                callback.onCallBack("")
                e.printStackTrace()
            }
        }

    }
    /**
     * Copies only the top-level keys of the JSON object. Invalid JSON is logged and gives an empty
     * map, so the form then has no fields.
     */
    fun getMap(jsonStr: String): HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()
        try {
            val jsonObject = JSONObject(jsonStr)
            val keyIter: MutableIterator<String> = jsonObject.keys() as MutableIterator<String>
            var key: String
            var value: Any
            while (keyIter.hasNext()) {
                key = keyIter.next()
                value = jsonObject[key]
                hashMap[key] = value
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return hashMap
    }

    /**
     * finishAfterTransition plays any shared-element return transition before the activity closes.
     */
    fun finishTransition() {
        LogUtils.e("关闭")
        finishAfterTransition()
    }

    private class RewardLoadListener(
        private val jsCallback: JsCallback,
        private val adId: String
    ) : TopOnAdManager.RewardLoadCallback {
        override fun onAdLoaded(errorCode: Int, errorMsg: String) {
            jsCallback.onCallBack(AdResult.successWithMessage(adId, errorMsg))
        }

        override fun onAdLoadFailed(errorCode: Int, errorMsg: String) {
            jsCallback.onCallBack(AdResult.failureWithError(adId, errorMsg))
        }
    }

}
