/*
 * Runs the login screen, which offers email, Google and Facebook sign-in behind an agreement
 * checkbox, plus a long-press path that reports the device with an invite code. Google results
 * come back through signInLauncher to handleGoogleSignInResult, which passes the ID token to
 * loginViewModel.thirdPartyLogin. Facebook results come back through callbackManager to
 * handleFacebookResult, which calls loginViewModel.tokenLogin. observeLoginResponses collects both
 * view-model flows, saves the session in AppStorage, and then either restarts at MainActivity or
 * returns to the caller. The device path runs checkLocationPermission, fetchLocation,
 * showLocationDialog, a background device-id lookup posted to LoginHandler, and finally addDevice,
 * whose result arrives on gameViewModel.feedState.
 */
package com.games.yikegames.ui.login.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.LoginBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.SettingActivity
import com.games.yikegames.uitl.EventTracker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import app.binding.ThreeRowBinding
import app.permission.PermissionHelper
import pub.devrel.easypermissions.AppSettingsDialog
import app.screen.DensityUtils
import app.session.AppStorage
import app.util.DeviceIdProvider
import app.util.LocationHelper
import app.util.launchInActivity
import app.account.AccountViewModel
import app.account.PlayViewModel
import app.config.WebNavigator
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

// activity_login binds through SettingsRowBinding, so this screen's views go by ThreeRowBinding's names.
private val ThreeRowBinding.loginEmail get() = firstRow
private val ThreeRowBinding.loginFacebook get() = secondRow
private val ThreeRowBinding.loginGoogle get() = thirdRow
private val ThreeRowBinding.back get() = firstButton
private val ThreeRowBinding.setting get() = secondButton
/**
 * Consent is carried by this view's selected state, not a checked state, and each login branch in
 * clickListener reads isSelected before doing anything else.
 */
private val ThreeRowBinding.agreementCheck get() = firstIcon
/**
 * A long-press here is the only way into the location and invite-code flow, and initView attaches
 * that listener only when two conditions hold.
 */
private val ThreeRowBinding.inviteEntry get() = secondIcon
private val ThreeRowBinding.agreementText get() = firstText
/**
 * Gets a value only when the stored config has a non-empty uuid; otherwise the layout text stays
 * as it is.
 */
private val ThreeRowBinding.uuidText get() = thirdText

/**
 * 登录页面Activity
 * 整合各个组件，提供完整的UI展示
 */
class LoginActivity : BaseActivity<ThreeRowBinding>(R.layout.activity_login), PermissionHelper.PermissionCallbacks {

    // 用户输入的邀请码
    private var inviteCode: String? = null

    /**
     * Both entry points start the screen with no extras, so jumpToMainPage keeps its default of
     * true.
     */
    companion object {
        // 从应用内启动登录页面
        fun launchFromApp() {
            val intent = Intent(APP.context, LoginActivity::class.java)
            // Android rejects starting an activity from a non-Activity context without this flag,
            // so it is set before using the application-wide context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            APP.context.startActivity(intent)
        }

        // 从指定上下文启动登录页面
        fun launch(activity: Context) {
            // Uses the caller's own context, so the screen opens in the caller's task and needs no
            // flag.
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    /**
     * loginViewModel serves both third-party login calls and their flows; gameViewModel serves
     * only the device report.
     */
    private val loginViewModel: AccountViewModel by viewModels<AccountViewModel>()
    private val gameViewModel: PlayViewModel by viewModels<PlayViewModel>()

    /**
     * These three are assigned in initData. Any use before that, including onActivityResult
     * touching callbackManager, throws UninitializedPropertyAccessException.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var googleSignInOptions: GoogleSignInOptions
    private lateinit var callbackManager: CallbackManager

    /**
     * Created on the first qualifying long-press and reused after that. While it is null,
     * fetchLocation and the removeUpdates call in onPause do nothing.
     */
    private var locationHelper: LocationHelper? = null

    // 协议标签列表
    private val agreementTags = ArrayList<String>()

    /**
     * Built during field initialisation on the main thread, so messages posted from the executor
     * thread are handled there.
     */
    private var handler = LoginHandler(this)
    /**
     * Reset in initView from the "jump_main_page" extra, defaulting to true. The success branches
     * read it to choose between restarting at MainActivity and finishing back to the caller.
     */
    private var jumpToMainPage = true

    /**
     * Holds the activity only weakly, so a pending device-id message cannot keep a finished screen
     * in memory.
     */
    private class LoginHandler(activity: LoginActivity) : Handler() {
        private val activityReference = WeakReference(activity)

        /**
         * Runs the normal dispatch first, then acts on what == 1000. The payload must be a String;
         * any other type throws inside the try and is only printed.
         */
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            val activity = activityReference.get()

            try {
                // If the activity has been collected, the reference is null and the message is
                // dropped without a report.
                if (activity != null && msg.what == 1000) {
                    val msgObj = msg.obj
                    activity.addDevice(msgObj as String)
                }
            } catch (e: Exception) {
                // 记录异常堆栈信息
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets up the Facebook callback and the Google client before the collectors, so both SDK
     * objects exist before any login result can arrive.
     */
    override fun initData() {
        // Initialize Facebook login
        initFacebookLogin()
        // Initialize Google Sign-In
        initGoogleSignIn()
        // Setup response handlers
        observeLoginResponses()

        // 埋点Loginin_page_show
        val params = HashMap<String, String>()
        // Sent with an empty parameter map, so only the event name is recorded.
        EventTracker.trackEvent("Loginin_page_show", params)
    }

    /**
     * Hides a provider button only when its config flag is exactly "0". If reading the config
     * throws, both buttons stay visible.
     */
    override fun initView() {
        try {
            val config = AppStorage.getAppConfig()
            if (config.app_btn_gg == "0") {
                binding.loginGoogle.visibility = View.GONE
            }

            if (config.app_btn_fb == "0") {
                binding.loginFacebook.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Read here, not in a field initialiser, because the intent is not available until the
        // activity is running.
        jumpToMainPage = intent.getBooleanExtra("jump_main_page", true)

        // All three buttons share one listener that branches on the view id.
        binding.loginEmail.setOnClickListener(clickListener)
        binding.loginGoogle.setOnClickListener(clickListener)
        binding.loginFacebook.setOnClickListener(clickListener)


        binding.back.setOnClickListener{
            onBackPressed()
        }

        binding.setting.setOnClickListener{
            val params = HashMap<String, String>()
            EventTracker.trackEvent("setting_click", params)
            SettingActivity.start(this)
        }

        // Setup agreement text
        setupAgreementText()

        // 监听设备上报结果
        launchInActivity {
            // Reports the addDevice request. On success the device is marked as added in storage.
            // On failure the server message, if present, is passed to dismissLoading.
            gameViewModel.feedState.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> {
                        LogUtils.d("add devices success")
                        AppStorage.saveDeviceAdded()
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { msg ->
                            APP.eventViewModel.dismissLoading(msg)
                        }
                        LogUtils.d("add devices failure")
                    }
                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                    is EmptyResponse -> {}
                }
            }
        }
        // The long-press is attached only when the app with that package name is installed and
        // AppStorage.isAddWidget is true; otherwise the invite entry does nothing on long-press.
        if(AppUtils.isAppInstalled("com.android.vending")){
            if (AppStorage.isAddWidget) {
                binding.inviteEntry.setOnLongClickListener {
                    // The same helper is kept across long-presses so that onPause can stop its
                    // updates.
                    if (locationHelper == null) {
                        locationHelper = LocationHelper()
                    }
                    checkLocationPermission()
                    // Returning true consumes the long-press, so no click is delivered afterwards.
                    true
                }
            }
        }
        // A null config or null uuid becomes "", which the emptiness check then skips.
        val uuid = AppStorage.getAppConfig()?.uuid
        val tempUuid = if (uuid != null) uuid else ""
        if (!TextUtils.isEmpty(tempUuid)) {
            binding.uuidText.text = "ID:" + tempUuid
        }
    }
    /**
     * Ties the permission request in checkLocationPermission to the check in onPermissionsGranted.
     */
    private val locationRequestCode = 301

    // Location permission handling
    private fun checkLocationPermission() {
        // Both permissions must already be granted to fetch right away. If either is missing, both
        // are requested with the rationale string, and the answer returns through
        // onRequestPermissionsResult.
        val hasFineLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (hasFineLocation && hasCoarseLocation) {
            fetchLocation()
        } else {
            PermissionHelper.requestPermissions(
                this,
                resources.getString(R.string.request_permission_location),
                locationRequestCode,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

    /**
     * Called on the main thread by LoginHandler with the device id fetched in the background. It
     * combines that id with the invite code, device data and stored coordinates, then sends them
     * through gameViewModel.
     */
    private fun addDevice(gaid: String) {
        try {
            val deviceUniqueId = DeviceUtils.getUniqueDeviceId()
            val deviceModel = DeviceUtils.getModel()
            // Converts milliseconds to whole seconds by integer division; for example, 12_345 ms
            // becomes 12.
            val startTime = TimeUtils.getNowMills() / 1000

            // A null invite code ends the call without sending anything. showLocationDialog sets
            // the code before starting the lookup, so on that path it is non-null and non-empty.
            val code = if (inviteCode != null) inviteCode!! else return
            LogUtils.d("addDevice", code, gaid, startTime, deviceModel)
            val infoList: List<String?>? =
                AppStorage.getLongLatParts()
            // Submits only when the stored location has exactly two parts, longitude and latitude.
            // A null part is sent as an empty string, and any other size is skipped without a message.
            if (infoList != null && infoList.size == 2) {
                // The outcome is not returned here; it arrives on gameViewModel.feedState, which
                // initView collects.
                gameViewModel.sendDeviceInfo(
                    code,
                    gaid,
                    startTime.toString(),
                    deviceModel,
                    deviceUniqueId,
                    infoList[0]?:"",
                    infoList[1]?:""
                )
            }
        }catch (e:Exception){
            e.printStackTrace()

        }

    }

    // Location callback
    private fun showLocationDialog(location: Location) {
        try {
            val userLongitude = location.longitude
            val userLatitude = location.latitude
            AppStorage.saveLongLat(userLongitude, userLatitude)

            val builder = AlertDialog.Builder(this@LoginActivity)

            val et = EditText(this@LoginActivity)
            // Allows only digits, and the length filter below caps the code at 12 characters.
            et.inputType = InputType.TYPE_CLASS_NUMBER
            et.maxLines = 1
            et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
            builder.setView(et)
            builder.setTitle("Tips")

            builder.setPositiveButton(
                "Confirm"
            ) { dialog, which ->
                dialog.cancel()
                // Empty input leaves inviteCode as "", and nothing is saved or sent.
                inviteCode = et.text.toString()
                if (!TextUtils.isEmpty(inviteCode)) {
                    inviteCode?.let { AppStorage.savePromoter(it) }

                    // The device-id lookup runs off the main thread. shutdown only stops new work,
                    // so the task already submitted still runs and then posts its result.
                    val executor = Executors.newSingleThreadExecutor()
                    executor.execute {
                        try {
                            val deviceId = DeviceIdProvider.getDeviceId(applicationContext)
                            val message = Message.obtain()
                            message.obj = deviceId
                            // This value must match the what == 1000 check in LoginHandler, or the
                            // device id is ignored.
                            message.what = 1000
                            handler?.sendMessage(message)
                        } catch (e: Exception) {
                            e.printStackTrace()

                        }
                    }
                    executor.shutdown()
                }
            }
            val dialog = builder.create()
            dialog.show()
            val Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            Button.isAllCaps = false
            val PositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            PositiveButton.isAllCaps = false
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialog.window!!.attributes)
            // Sets the dialog width to whatever DensityUtils.dpToPx returns for 280, and applies
            // it after show() so that the window exists.
            val screenWidth = 280
            val width = DensityUtils.dpToPx(applicationContext, screenWidth)
            lp.width = width
            dialog.window!!.setAttributes(lp)
        }catch (e:Exception){
            e.printStackTrace()

        }
    }

    /**
     * A location opens the invite-code dialog. A failure is only logged, so the user sees nothing
     * and has to long-press again.
     */
    private fun fetchLocation() {
        locationHelper?.requestLocation(this, object : LocationHelper.LocationCallback {
            override fun onLocation(location: Location) {
                showLocationDialog(location)
            }

            override fun onFailure() {
                LogUtils.d("getLocation onFailure")
            }
        })
    }

    // Agreement setup
    private fun linkifyAgreements(content: String, tag: ArrayList<String>): CharSequence {
        val spannableStringBuilder = SpannableStringBuilder(content)

        for (agreementTag in tag) {
            for (i in content.indices) {
                if (content.regionMatches(i, agreementTag, 0, agreementTag.length, false)) {
                    spannableStringBuilder.setSpan(
                        AgreementSpan(agreementTag, this@LoginActivity),
                        i,
                        i + agreementTag.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
        }
        return spannableStringBuilder
    }

    private fun setupAgreementText() {
        // The links come from the layout's own text, so a tag becomes clickable only where that
        // text contains it exactly.
        val str = binding.agreementText.text.toString()
        agreementTags.add("Terms of Service")
        agreementTags.add("Privacy Policy")
        agreementTags.add("Persyaratan Layanan")
        agreementTags.add("Kebijakan pribadi")

        binding.agreementText.text = linkifyAgreements(str, agreementTags)
        // ClickableSpan receives taps only when a link movement method is installed.
        binding.agreementText.movementMethod = LinkMovementMethod.getInstance()

        // 初始化协议选择状态为true（选中）
        binding.agreementCheck.isSelected = true

        // 添加点击事件，切换协议选中状态
        binding.agreementCheck.setOnClickListener {
            binding.agreementCheck.isSelected = !binding.agreementCheck.isSelected
        }
    }

    /**
     * A tag containing "Terms of Service" or "Persyaratan" opens the terms page, and every other
     * tag opens the privacy page. The activity is used only to look up string resources.
     */
    class AgreementSpan(private val tag: String, private val activity: LoginActivity) : ClickableSpan() {
        override fun onClick(view: View) {
            if (tag.contains("Terms of Service") || tag.contains("Persyaratan")) {
                // Navigate to terms page

                WebNavigator.open(
                    WebBean(
                        activity.resources.getString(R.string.terms_title),
                        "https://api.example/game/about.html"
                    )
                )
            } else {
                // Navigate to privacy page

                WebNavigator.open(
                    WebBean(
                        activity.resources.getString(R.string.privacy_title),
                        "https://api.example/game/policy.html"
                    )
                )
            }
        }

        /**
         * Runs after the default link styling, so this blue colour and underline replace it.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(APP.context, R.color.blue)
            ds.isUnderlineText = true
        }
    }

    // Google Sign-In initialization
    private fun initGoogleSignIn() {
        // Asks for the id, profile, email and an ID token for the given server client id. The ID
        // token is the only thing handleGoogleSignInResult sends to the backend.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestProfile()
            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        // Must exist before startGoogleSignIn reads signInIntent.
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
    }

    /**
     * The two collectors handle Google (thirdPartyLoginFlow) and Facebook (tokenLoginFlow). Their
     * success branches differ only in the login type saved, the analytics method and the name
     * profile key.
     */
    private fun observeLoginResponses() {
        launchInActivity {
            loginViewModel.thirdPartyLoginFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> (response.data as LoginBean).let {
                        AppStorage.saveSession(it.token.token)
                        AppStorage.saveExpire(it.token.expire)
                        if (ObjectUtils.isNotEmpty(it.nickname)) {
                            AppStorage.saveUsername(it.nickname)
                        }
                        if (ObjectUtils.isNotEmpty(it.avatar)) {
                            AppStorage.saveUserAvatar(it.avatar)
                        }
                        AppStorage.saveLoginInfo(it)
                        AppStorage.saveLoginType("google")
                        it.id?.let { it1 -> EventTracker.setFirebaseUserId(this@LoginActivity, it1) }

                        val params = HashMap<String, String>()
                        params["login_method"] = "google"
                        EventTracker.trackEvent("AccountLogin", params)
                        // 设置用户 ID
                        SensorsDataAPI.sharedInstance().loginWithKey("identity_uid", it.id)
                        // 设置用户邮箱属性
                        SensorsDataAPI.sharedInstance().profileAppend("user_email", it.email)
                        // 设置用户姓名属性
                        SensorsDataAPI.sharedInstance().profileAppend("user_google_name", it.nickname)
                        // True: every activity is finished and MainActivity starts with "-1".
                        // False: a sync event with an empty payload is posted and only this screen
                        // closes, returning to the caller.
                        if (jumpToMainPage) {
                            ActivityUtils.finishAllActivities()
                            MainActivity.start(this@LoginActivity, "-1")
                        } else {
                            LiveEventBus.get<String>("event_login_sync_play_record").post("")
                            finish()
                        }
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        // dismissLoading is called here only when info is present;
                        // CompletionResponse dismisses the loading in every case, and the toast
                        // always shows.
                        response.info?.let { msg ->
                            APP.eventViewModel.dismissLoading(msg)
                        }
                        ToastUtils.showLong("Login error")
                    }
                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                    is EmptyResponse -> {}
                }
            }
        }
        launchInActivity {
            loginViewModel.tokenLoginFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> (response.data as LoginBean).let {
                        logEvent("211 observeResponse onSuccess")
                        AppStorage.saveSession(it.token.token)
                        AppStorage.saveExpire(it.token.expire)
                        if (ObjectUtils.isNotEmpty(it.nickname)) {
                            AppStorage.saveUsername(it.nickname)
                        }
                        if (ObjectUtils.isNotEmpty(it.avatar)) {
                            AppStorage.saveUserAvatar(it.avatar)
                        }
                        AppStorage.saveLoginInfo(it)
                        AppStorage.saveLoginType("facebook")
                        it.id?.let { it1 -> EventTracker.setFirebaseUserId(this@LoginActivity, it1) }
                        val params = HashMap<String, String>()
                        params["login_method"] = "facebook"
                        EventTracker.trackEvent("AccountLogin", params)

                        // 设置用户 ID
                        SensorsDataAPI.sharedInstance().loginWithKey("identity_uid", it.id)
                        // 设置用户邮箱属性
                        SensorsDataAPI.sharedInstance().profileAppend("user_email", it.email)
                        // 设置用户姓名属性
                        SensorsDataAPI.sharedInstance().profileAppend("user_facebook_name", it.nickname)
                        if (jumpToMainPage) {
                            ActivityUtils.finishAllActivities()
                            MainActivity.start(this@LoginActivity, "-1")
                        } else {
                            LiveEventBus.get<String>("event_login_sync_play_record").post("")
                            finish()
                        }
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        // Same failure handling as the Google collector: the server message, if
                        // any, dismisses the loading, and a generic toast always follows.
                        response.info?.let { msg ->
                            APP.eventViewModel.dismissLoading(msg)
                        }
                        logEvent("226 observeResponse onFailure")
                        ToastUtils.showLong("Login error")
                    }
                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                    is EmptyResponse -> {}
                }
            }
        }

    }

    private fun logEvent(s: String) {
    }

    private fun initFacebookLogin() {
        // LoginManager is shared, so registering here connects its results to this screen's
        // callbackManager. Results reach the callback only because onActivityResult forwards to
        // that manager.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    handleFacebookResult(loginResult)
                }

                override fun onCancel() {
                    ToastUtils.showLong("Cancel login")
                }

                override fun onError(exception: FacebookException) {
                    ToastUtils.showLong("Login error")
                }
            })
    }

    /**
     * Shows loading, requests the signed-in user's id, name and email from the Graph API, and then
     * passes the access token, not the profile fields, to loginViewModel.tokenLogin.
     */
    private fun handleFacebookResult(loginResult: LoginResult) {

        APP.eventViewModel.showLoading("Loading")

        val request =
            GraphRequest.newMeRequest(loginResult.accessToken) { `object`, response ->
                // Handle the response
                logEvent("175 dismissLoading")
                // Loading is dismissed first in the callback, so both the failure paths and the
                // login path start with no spinner; tokenLoginFlow then shows its own.
                APP.eventViewModel.dismissLoading("Loading")
                if (ObjectUtils.isEmpty(`object`)) {
                    ToastUtils.showLong("Information acquisition failure")
                    logEvent("179 Information acquisition failure")
                    return@newMeRequest
                }
                `object`?.let {
                    // optString returns an empty string for a missing key, so uid and nickname are
                    // non-null here even when the fields are absent.
                    val uid = it.optString("id")
                    val nickname = it.optString("name")
                    if (nickname != null && uid != null) {
                        logEvent("185 facebookLogin")
                        loginViewModel.tokenLogin(loginResult.accessToken.token?:"")
                    } else {
                        logEvent("190 Information acquisition failure")
                        ToastUtils.showLong("Information acquisition failure")
                    }
                }
            }
        val parameters = Bundle()
        // Limits the reply to these three fields.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        // Returns right away; the callback above runs later, and loading stays visible until it
        // does.
        request.executeAsync()
        logEvent("195 executeAsync")
    }

    /**
     * Each branch logs its click events before the consent check, so a blocked click is still
     * tracked. After consent, email opens EmailLoginActivity, Google starts the sign-in intent,
     * and Facebook asks for public_profile and email.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.login_email -> {
                EventTracker.logFirebaseSimpleEvent(APP.context, "clickloginemail")
                val isAgreed = binding.agreementCheck.isSelected
                if (!isAgreed) {
                    ToastUtils.showLong(getString(R.string.agree_to_the_privacy_policy_and_terms_of_service))
                    return@OnClickListener
                }
                startActivity(Intent(this, EmailLoginActivity::class.java))
            }

            R.id.login_google -> {
                val params = HashMap<String, String>()
                params["login_method"] = "google"
                EventTracker.trackEvent("Loginin_click", params)
                EventTracker.logFirebaseSimpleEvent(APP.context, "clicklogingoogle")
                val isAgreed = binding.agreementCheck.isSelected
                if (!isAgreed) {
                    ToastUtils.showLong(resources.getString(R.string.agree_to_the_privacy_policy_and_terms_of_service))
                    return@OnClickListener
                }

                // Start Google Sign-In flow
                startGoogleSignIn()
            }

            R.id.login_facebook -> {
                val params = HashMap<String, String>()
                params["login_method"] = "facebook"
                EventTracker.trackEvent("Loginin_click", params)

                EventTracker.logFirebaseSimpleEvent(APP.context, "clickloginfb")
                val isAgreed = binding.agreementCheck.isSelected
                if (!isAgreed) {
                    ToastUtils.showLong(resources.getString(R.string.agree_to_the_privacy_policy_and_terms_of_service))
                    return@OnClickListener
                }
                logEvent("点击登录fb")
                LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("public_profile", "email"))
            }
        }
    }

    /**
     * Registered as a field so that it exists before the activity starts. Any result other than
     * RESULT_CANCELED is parsed. A cancelled result with data is unpacked only to choose a toast:
     * status code 7 shows "Network error" and every other code shows "Login error". A cancelled
     * result without data does nothing.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Handle the result of Google sign-in
        if (result!!.resultCode != RESULT_CANCELED) {
            APP.eventViewModel.showLoading("Loading")
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleGoogleSignInResult(task)
        } else {
            if (result.data != null) {
                try {
                    GoogleSignIn.getSignedInAccountFromIntent(result.data)
                        .getResult(ApiException::class.java)
                } catch (e: ApiException) {
                    if (7 == e.status.statusCode) {
                        ToastUtils.showLong("Network error")
                    } else {
                        ToastUtils.showLong("Login error")
                    }
                    LogUtils.e("错误", e.status.statusCode, e.message)
                }
            }
        }
    }

    private fun startGoogleSignIn() {
        val signInIntent = googleSignInClient.signInIntent
        signInLauncher.launch(signInIntent)
    }

    // Google Sign-In result handling
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            APP.eventViewModel.dismissLoading("Loading")
            if (account.idToken != "") {
                loginViewModel.thirdPartyLogin(account.idToken ?: "")
            }
        } catch (e: ApiException) {
            APP.eventViewModel.dismissLoading("Loading")
        }
    }



    /**
     * The Facebook SDK delivers its login result through this callback, so it must be forwarded to
     * callbackManager. Google results go through signInLauncher instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Also stops location updates, so a fix still pending when the screen leaves the foreground
     * never opens the invite dialog.
     */
    override fun onPause() {
        super.onPause()
        // Dismiss loading when app goes into background
        hideDialog()
        locationHelper?.removeUpdates()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Either location permission is enough to fetch; the return stops a second fetch when both
        // are in the list.
        if (requestCode == locationRequestCode) {
            try {
                for (i in perms.indices) {
                    if (perms[i] == Manifest.permission.ACCESS_FINE_LOCATION || perms[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                        fetchLocation()
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial opens the app-settings dialog. An ordinary denial is silent, and
        // another long-press will ask again.
        if (PermissionHelper.isPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setThemeResId(R.style.PermissionSettingsDialog)
                .build()
                .show()
        }
    }
}
