/*
 * Settings screen that shows the desktop switch, username, avatar and a version label, and routes
 * row taps to web pages, the edit screens, the version check and logout. A version check first
 * uses the version-control object cached in the app config from AppStorage. Only when that is null
 * does it ask the view model, and ResponseCollector stores the answer back into that config and
 * shows it. A granted camera permission starts a QR scan, and onActivityResult passes the scanned
 * text to openMiniApp, which launches an applet.
 */
package com.games.yikegames.ui.mine.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import androidx.activity.viewModels
import app.network.AuthGuard
import app.binding.SettingsListBinding
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.ToastUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CheckAppBean
import com.games.yikegames.logic.model.FinSAObject
import com.games.yikegames.logic.model.VersionControlBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.main.activity.MiniProgramOpenCallback
import com.games.yikegames.ui.main.activity.MiniProgramOpenListener
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.FinAppUtil
import com.games.yikegames.uitl.ImageLoader2
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.config.GameCacheConfig
import app.config.WebNavigator
import app.util.launchInActivity
import kotlinx.coroutines.flow.FlowCollector
import app.permission.PermissionHelper
import pub.devrel.easypermissions.AppSettingsDialog
import app.session.AppStorage
import app.session.GameCache
import app.account.PlayViewModel

/**
 * It implements the PermissionHelper callbacks so that onRequestPermissionsResult can route grants
 * and denials back to onPermissionsGranted and onPermissionsDenied below.
 */
class SettingActivity : BaseActivity<SettingsListBinding>(R.layout.activity_setting),
    PermissionHelper.PermissionCallbacks {

    /**
     * The viewModels() delegate creates one activity-scoped PlayViewModel on first access, so the
     * collector in initData and the version branch in handleClick share the same instance.
     */
    private val viewModel: PlayViewModel by viewModels()
    /**
     * One listener serves the back button and most rows, and handleClick chooses the action by
     * view id.
     */
    private val clickListener = View.OnClickListener { view -> this.handleClick(view) }

    override fun initData() {
        binding.switchButton.isChecked = GameCache.isOpenDesktop()
        // Each toggle writes straight to GameCache, with no confirmation or undo.
        binding.switchButton.setOnCheckedChangeListener { _, isChecked ->
            GameCache.setOpenDesktop(isChecked)
        }
        binding.labelTwo.text = AppStorage.getUsername()
        // These observers are bound to this activity's lifecycle, so avatar and nickname changes
        // posted on the bus refresh the screen only while it is alive.
        LiveEventBus.get<String>("event_game_avatar").observe(this) {
            val path = it as String
            updateAvatar(path)
        }
        LiveEventBus.get<String>("event_game_name").observe(this) {
            val name = it as String
            updateNickname(name)
        }
        // With no stored avatar, the placeholder image stays.
        if (!ObjectUtils.isEmpty(AppStorage.getUserAvatar())) {
            ImageLoader2.loadPlain(binding.avatar, AppStorage.getUserAvatar())
        }
        // The version check results are collected whether or not an avatar is set
        launchInActivity {
            // With showLoading false, neither StartResponse nor CompletionResponse touches the
            // loading indicator, and with logoutOnFailure false a failed request never logs the
            // user out.
            getViewModelOrNull().historyState.collect(
                ResponseCollector(
                    showLoading = false,
                    loadingText = "loading...",
                    extraFlag = false,
                    logoutOnFailure = false
                )
            )
        }
    }

    override fun initView() {
        // This pushes the title bar below the status bar so the two do not overlap.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)
        binding.viewTitle.titleText.text = resources.getString(R.string.我的_设置)
        binding.viewTitle.backButton.setOnClickListener(clickListener)
        binding.rowNine.setOnClickListener(clickListener)
        binding.rowOne.setOnClickListener(clickListener)
        binding.rowSeven.setOnClickListener(clickListener)
        binding.rowFive.setOnClickListener(clickListener)
        binding.rowEight.setOnClickListener(clickListener)
        binding.rowFour.setOnClickListener(clickListener)
        binding.rowThree.setOnClickListener(clickListener)
        // The version label is a fixed string and is not read from the package info.
        binding.labelOne.text = "v1.2.38_google"
        binding.labelTwo.text = AppStorage.getUsername()
        // rowTwo is always hidden, and rowEight, the logout row, is shown only to logged-in users.
        binding.rowNine.visibility = View.VISIBLE
        binding.rowTwo.visibility = View.GONE
        if (!AppStorage.isLoggedIn()) {
            binding.rowEight.visibility = View.GONE
        }
        // rowSix has its own listener instead of clickListener, so its taps never reach
        // handleClick.
        binding.rowSix.setOnClickListener { view ->
            handleClickLanguage(view)
        }
    }

    private fun handleClickLanguage(view: View) {
        val properties = HashMap<String, String>()
        // The event is sent with an empty property map.
        EventTracker.trackEvent(
            "language_click", properties
        )
        LanguageActivity.start(this)
        // The click is reported to the Sensors auto-track helper by hand, the same way handleClick
        // does after its when block.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun updateAvatar(path: String) {
        ImageLoader2.loadPlain(binding.avatar, path)
    }

    private fun updateNickname(nickname: String) {
        binding.labelTwo.text = nickname
    }

    /**
     * Each branch tracks its events and then navigates. Ids with no branch, such as row_nine, only
     * reach the trackViewOnClick call at the end.
     */
    private fun handleClick(view: View) {
        when (view.id) {
            R.id.back_button -> finish()
            R.id.row_three -> {
                val map = HashMap<String, String>()
                EventTracker.trackEvent(
                    "feedback_click", map
                )
                FeedbackActivity.start(this)
            }
            R.id.row_one -> {
                EventTracker.logFirebaseSimpleEvent(APP.context, "agreement")
                WebNavigator.open(
                    WebBean(
                        resources.getString(R.string.我的_用户协议),
                        "https://api.portal.example/game/about.html"
                    )
                )
            }
            R.id.row_four -> {
                val map = HashMap<String, String>()
                EventTracker.trackEvent(
                    "avatar_click", map
                )
                EventTracker.logFirebaseSimpleEvent(APP.context, "avatar")
                AvatarActivity.start(this)
            }
            R.id.row_five -> {
                val map = HashMap<String, String>()
                EventTracker.trackEvent(
                    "nickname_click", map
                )
                EventTracker.logFirebaseSimpleEvent(APP.context, "nickname")
                NickNameActivity.start(this)
            }
            R.id.row_seven -> {
                EventTracker.logFirebaseSimpleEvent(APP.context, "policy")
                WebNavigator.open(
                    WebBean(
                        resources.getString(R.string.我的_隐私政策),
                        "https://api.portal.example/game/policy.html"
                    )
                )
            }
            // The cached bean is preferred. For example, on the first tap innner_version_control
            // is null, so collectNotices runs and ResponseCollector saves the result. A later tap
            // then reads the saved bean and shows it without a new request.
            R.id.cl_set_version -> {
                val map = HashMap<String, String>()
                EventTracker.trackEvent(
                    "update_click", map
                )
                EventTracker.logFirebaseSimpleEvent(APP.context, "checkAppUpdate")
                // Any exception from reading the config or showing the update is printed, and the
                // tap ends with nothing shown.
                try {
                    val appConfig = AppStorage.getAppConfig()
                    if (appConfig.innner_version_control == null) {
                        getViewModelOrNull().collectNotices()
                    } else {
                        appConfig.innner_version_control?.let {
                            showVersionUpdate(it)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.row_eight -> {
                val map = HashMap<String, String>()
                // Any login type other than "facebook", including null, is tracked as "google".
                if (AppStorage.getLoginType() == "facebook") {
                    map["login_method"] = "facebook"
                } else {
                    map["login_method"] = "google"
                }
                EventTracker.trackEvent(
                    "sign_out_click", map
                )
                // The success event is sent before any logout step actually runs, and it uses the
                // same map.
                EventTracker.trackEvent("log_out_success", map)
                EventTracker.logFirebaseSimpleEvent(APP.context, "logout")
                // The exit event is posted first so that other observers can react before local
                // login data is cleared.
                LiveEventBus.get<String>("event_exit_login").post("exit")
                // Both persistent and session WebView cookies are removed, and flush writes the
                // removal to storage.
                val cookieMgr = CookieManager.getInstance()
                cookieMgr?.removeAllCookie()
                cookieMgr.removeSessionCookie()
                cookieMgr.flush()
                // Login data is cleared before the login entry screen opens, but this activity is
                // not finished here.
                AppStorage.clearLoginData()
                LoginPreActivity.start(this)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * A grant reported under this request code is the only thing that starts the QR scan.
     */
    private val cameraRequestCode = 1001
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.e("权限获取")
        // PermissionHelper turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The scan starts at the first CAMERA entry in perms. Other permissions, and other request
        // codes, are ignored.
        if (requestCode == cameraRequestCode) {
            for (index in perms.indices) {
                val perm = perms[index]
                if (Manifest.permission.CAMERA == perm) {
                    startQrScan()
                    return
                }
            }
        }
    }

    private fun startQrScan() {
        // The scan accepts only QR codes, beeps on success, uses camera id 0, allows rotation and
        // keeps the barcode image. Its text comes back through onActivityResult.
        val scanIntegrator = IntentIntegrator(this)
        scanIntegrator.setDesiredBarcodeFormats("QR_CODE")
        scanIntegrator.setBeepEnabled(true)
        scanIntegrator.setCameraId(0)
        scanIntegrator.setOrientationLocked(false)
        scanIntegrator.setBarcodeImageEnabled(true)
        scanIntegrator.initiateScan()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The dialog that leads to the app's system settings appears only when the permission was
        // permanently denied. An ordinary denial does nothing.
        if (PermissionHelper.isPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).setThemeResId(R.style.AppSettingsDialogTheme)
                .build().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan's text is read for any request and result code. With no data or no text,
        // nothing opens.
        val stringExtra = data?.getStringExtra(Intents.Scan.RESULT)
        LogUtils.d("stringExtra", stringExtra)
        stringExtra?.let {
            this.openMiniApp(stringExtra)
        }
    }

    /**
     * Text starting with "http" is parsed as QR content, and any other text is treated as an app
     * id. For example, "abc123" uses fromAppId and is stored under the key "abc123". A URL is
     * stored under the appId taken from toFinAppInfo().
     */
    private fun openMiniApp(qrInfo: String) {
        try {
            // Nothing happens, not even a toast, if the applet SDK did not initialise.
            if (!FinAppUtil.isInitSuccess()) {
                return
            }
            // onActivityResult passes only non-null text, so this toast is reached only for an
            // empty string.
            if (TextUtils.isEmpty(qrInfo)) {
                ToastUtils.showLong("Failure:QRInfo is null")
            } else {
                if (qrInfo.startsWith("http")) {
                    val request = IFinAppletRequest.fromQrCode(qrInfo)
                    request.setGameType(IFinAppletRequest.GameType.Native)
                    // The start time is recorded under the app id before launch, using the
                    // monotonic nanoTime clock rather than wall-clock time.
                    GameCacheConfig.largeCache
                        .put(request.toFinAppInfo().appId, FinSAObject(System.nanoTime()))
                    FinAppClient.appletApiManager.startApplet(
                        this,
                        request,
                        MiniProgramOpenCallback()
                    )
                } else {
                    val request = IFinAppletRequest.fromAppId(qrInfo)
                    request.setGameType(IFinAppletRequest.GameType.Native)
                    GameCacheConfig.largeCache
                        .put(qrInfo, FinSAObject(System.nanoTime()))
                    FinAppClient.appletApiManager.startApplet(
                        this,
                        request,
                        MiniProgramOpenListener()
                    )
                }
            }
        } catch (e: Exception) {
            // Parse or launch errors are only printed, and the user sees no message.
            e.printStackTrace()
        }
    }

    private fun getViewModelOrNull(): PlayViewModel {
        return viewModel
    }

    /**
     * A null bean does nothing. is_upgrade must equal exactly "1" to open the update check, where
     * null fields become empty strings and upgrade_type defaults to "0". Any other value,
     * including null, shows the already-latest toast.
     */
    private fun showVersionUpdate(it: VersionControlBean?) {
        it?.let { versionControlBean ->
            try {
                if (versionControlBean.is_upgrade == "1") {
                    WebNavigator.checkUpdate(
                        this,
                        CheckAppBean(
                            versionControlBean.title ?: "",
                            versionControlBean.version_name ?: "",
                            upgrade_type = versionControlBean.upgrade_type ?: "0",
                            content = versionControlBean.content ?: ""
                        )
                    )
                } else {
                    APP.eventViewModel.showToast(resources.getString(R.string.设置_已是最新版本))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The collector maps each request state onto the UI. loadingText is shown on start and
     * dismissed on completion, as a pair, only when showLoading is true.
     */
    private inner class ResponseCollector(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val extraFlag: Boolean,
        private val logoutOnFailure: Boolean
    ) : FlowCollector<BaseResponse> {
        override suspend fun emit(value: BaseResponse) {
            when (value) {
                is StartResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.showLoading(loadingText)
                    }
                }

                is SuccessResponse -> {
                    // The success data must be a VersionControlBean, or this cast throws inside
                    // the collecting coroutine.
                    val result = value.data as VersionControlBean
                    val appConfig = AppStorage.getAppConfig()
                    appConfig.innner_version_control = result
                    // The update is shown before the config is saved, and once saved, later taps
                    // in handleClick find the bean cached.
                    this@SettingActivity.showVersionUpdate(result)
                    AppStorage.saveAppConfig(appConfig)
                }

                is EmptyResponse -> {

                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    // Failure info is passed to dismissLoading only when it is non-null.
                    value.info?.let { APP.eventViewModel.dismissLoading(it) }
                    if (this.logoutOnFailure) {
                        // A null error code is passed on as 1.
                        AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                    }
                    value.exception
                }

                is CompletionResponse -> {
                    if (showLoading) {
                        APP.eventViewModel.dismissLoading(loadingText)
                    }
                }
            }
        }
    }

    companion object {
        fun start(context: Context) {
            // The intent is a plain explicit one with no extras, because the screen reads all its
            // state from storage.
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}
