/*
 * Shows a non-cancelable login dialog offering Google and Facebook sign-in, then exchanges the
 * provider credential with the backend through AccountViewModel. initView reads the two flags,
 * wires the buttons, builds the Google client, starts collecting both view-model login flows and
 * registers the Facebook callback, so results can be handled before any button is pressed. Google
 * returns an ID token through an activity-result launcher, while Facebook returns an access token
 * through its callback followed by a Graph profile request. Each backend flow has its own
 * collector, which stores the session in AppStorage, reports analytics and dismisses the dialog,
 * letting a LoginPreActivity host reload account info.
 */
package login.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import app.account.AccountViewModel
import app.binding.LoginDialogBinding
import app.config.WebNavigator
import app.network.AuthGuard
import app.session.AppStorage
import app.util.launchInFragment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.ToastUtils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseDialogFragment
import com.games.yikegames.logic.model.LoginBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.uitl.EventTracker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject
import kotlinx.coroutines.flow.FlowCollector

class LoginDialog : BaseDialogFragment<LoginDialogBinding>() {
    /**
     * Built in initGoogleSignIn; the client stays null when the fragment has no activity at that
     * point, and startGoogleSignIn then does nothing.
     */
    private var googleSignInOptions: GoogleSignInOptions? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * lateinit, assigned in initFacebookLogin during initView, so onActivityResult depends on
     * initView having run first.
     */
    private lateinit var callbackManager: CallbackManager

    /**
     * Both flags default to true and are overwritten from the arguments in initView; jumpMainPage
     * is only read and stored here.
     */
    private var jumpMainPage: Boolean = true
    private var closeActivity: Boolean = true

    private val viewModel by viewModels<AccountViewModel>()
    override fun getLayoutId(): Int = R.layout.dialog_login
    companion object {
        /**
         * Stores the flags in the fragment arguments rather than fields, so they survive the
         * fragment being recreated; the keys must match the ones read in initView.
         */
        fun newInstance(jumpMainPage: Boolean, closeActivity: Boolean): LoginDialog {
            val fragment = LoginDialog()
            val bundle = Bundle().apply {
                putBoolean("jump_main_page", jumpMainPage)
                putBoolean("is_close_activity", closeActivity)
            }
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun initView() {
        // The elvis fallback covers a fragment created without newInstance, where arguments is
        // null.
        jumpMainPage = arguments?.getBoolean("jump_main_page", true) ?: true
        closeActivity = arguments?.getBoolean("is_close_activity", true) ?: true
        // Listeners and flow collectors are set up before the provider SDKs, so any login result
        // that arrives is already observed.
        initListener()
        //初始化
        initGoogleSignIn()

        //观察Google登录状态
        observeRegisterState()

        //观察Facebook登录状态
        observeLoginState()

        //初始化facebook
        initFacebookLogin()

        //处理协议文字
        setupAgreementText()
    }
    /**
     * Registered as a property initializer so it happens while the fragment is being constructed;
     * registering after the fragment is started is rejected by the activity-result API.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onGoogleSignInResult(result)
        }

    /**
     * 初始化
     */
    private fun initGoogleSignIn() {
        try {
            // Requests an ID token for the given web client ID, and that token is the credential
            // sent to the backend in handleGoogleSignInResult.
            googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestProfile()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
            activity?.let {
                googleSignInClient = GoogleSignIn.getClient(it, googleSignInOptions!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 启动Google登录
     */
    private fun startGoogleSignIn() {
        // Silently returns when the client could not be built, so the button does nothing in that
        // case.
        val signInIntent = googleSignInClient?.signInIntent ?: return
        signInLauncher.launch(signInIntent)
    }


    /**
     * 处理Google登录结果
     */
    private fun onGoogleSignInResult(result: ActivityResult) {
        // Any result other than cancel, including failures, goes to handleGoogleSignInResult,
        // which turns errors into an ApiException.
        if (result.resultCode != Activity.RESULT_CANCELED) {
            APP.eventViewModel.showLoading("Loading")
            val task: Task<GoogleSignInAccount> =
                GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleGoogleSignInResult(task)
        } else {
            // A cancelled result may still carry an intent with an error status; parsing it makes
            // getResult throw, so the status can be shown, and without data nothing is reported.
            result.data?.let { intent ->
                try {
                    GoogleSignIn.getSignedInAccountFromIntent(intent)
                        .getResult(ApiException::class.java)// 检查结果
                } catch (e: ApiException) {
                    // Status 7 shows the network message and every other status shows the generic
                    // one.
                    if (e.status.statusCode == 7) {
                        ToastUtils.showLong("Network error")
                    } else {
                        ToastUtils.showLong("Login error")
                    }
                    LogUtils.e("错误", e.status.statusCode, e.message)
                }
            }

        }
    }

    /**
     * Marks every occurrence of each tag, not only the first. For example, in "Read Terms of
     * Service and Privacy Policy" the first tag matches at index 5, giving a span over 5 to 21,
     * and the second matches at index 26. Tags absent from the text, such as the other language's
     * wording, simply add no span.
     */
    private fun buildAgreementText(text: String, tags: ArrayList<String>): CharSequence {
        val sb = SpannableStringBuilder(text)
        tags.forEach { s ->
            for (i in text.indices) {
                if (text.regionMatches(i, s, 0, s.length)) {
                    sb.setSpan(AgreementSpan(s), i, i + s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
        return sb
    }

    /**
     * Only reports the click to analytics; tvClickUs has no other action.
     */
    private fun trackClick(it: View) {
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private val agreementTexts: ArrayList<String> = arrayListOf()

    /**
     * Both English and Indonesian labels are added, so whichever language the layout text uses
     * gets clickable spans.
     */
    private fun setupAgreementText() {
        val text = binding.tvAgreement.text.toString()

        agreementTexts.add("Terms of Service")
        agreementTexts.add("Privacy Policy")
        agreementTexts.add("Persyaratan Layanan")
        agreementTexts.add("Kebijakan pribadi")

        val spannableString = buildAgreementText(text, agreementTexts)
        binding.tvAgreement.text = spannableString
        // LinkMovementMethod is needed for ClickableSpan.onClick to receive taps inside the
        // TextView.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
    }


    /**
     * Every dismissal path, both the close button and a successful login, passes through here, so
     * a LoginPreActivity host reloads account info after AppStorage has been updated.
     */
    override fun dismissAllowingStateLoss() {
        if (activity is LoginPreActivity) {
            (activity as LoginPreActivity).loadAccountInfo()
        }
        super.dismissAllowingStateLoss()
    }

    private fun initListener() {
        binding.tvClickUs.setOnClickListener {
            trackClick(it)
        }

        binding.ivGoogle.setOnClickListener {
            onGoogleLoginClick(it)
        }
        binding.ivFacebook.setOnClickListener {
            onFacebookLoginClick(it)
        }
        binding.ivClose.setOnClickListener {
            onCloseClick(it)
        }

    }

    private fun onCloseClick(it: View) {
        // Finishing the host also removes the dialog; otherwise only the dialog is dismissed and
        // the host stays.
        if (closeActivity) {
            activity?.finish()
        } else {
            dismissAllowingStateLoss()
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    private fun onFacebookLoginClick(it: View) {
        val map = hashMapOf<String, String>()
        map["login_method"] = "facebook"
        EventTracker.trackEvent("Loginin_click", map)
        EventTracker.trackEvent("Loginin_method_click", map)
        EventTracker.logFirebaseSimpleEvent(APP.context, "clickloginfb")

        activity?.let {
            // The result comes back through callbackManager and the callback registered in
            // initFacebookLogin, not through a return value.
            LoginManager.getInstance().logInWithReadPermissions(it, arrayListOf("public_profile", "email"))
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }


    private fun onGoogleLoginClick(it: View) {
        val map = hashMapOf<String, String>()
        map["login_method"] = "google"
        EventTracker.trackEvent("Loginin_click", map)
        EventTracker.trackEvent("Loginin_method_click", map)
        EventTracker.logFirebaseSimpleEvent(APP.context, "clicklogingoogle")

        startGoogleSignIn()

        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }


    /**
     * 观察登录状态
     */
    private fun observeLoginState() {
        // tokenLoginFlow is fed by viewModel.tokenLogin, which onFacebookProfileResult calls, so
        // its results are recorded as a Facebook login.
        launchInFragment {
            viewModel.tokenLoginFlow.collect(
                FacebookLoginCollector(
                    true,
                    "loading...",
                    true,
                    false,
                    this@LoginDialog
                )
            )
        }
    }


    /**
     * 处理登录后的结果数据
     */
    private class GoogleLoginCollector(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val release: Boolean,
        private val logoutOnError: Boolean,
        private val dialog: LoginDialog,
    ) :
        FlowCollector<BaseResponse> {
        /**
         * Maps the response lifecycle to UI: Start shows loading, Completion hides it, Success
         * persists the session and closes the dialog, and Failure shows an error.
         */
        override suspend fun emit(response: BaseResponse) {
            when (response) {
                is StartResponse -> {
                    if (showLoading) APP.eventViewModel.showLoading(loadingText)
                }

                is SuccessResponse -> {
                    // The session and expiry are saved before dismissAllowingStateLoss, so the
                    // host's loadAccountInfo reads the new login; empty nickname or avatar values
                    // leave the stored ones unchanged.
                    val data = response.data as LoginBean
                    // Any exception from the cast, storage or analytics calls is only printed, and
                    // the dialog then stays open.
                    try {
                        AppStorage.saveSession(data.token.token)
                        AppStorage.saveExpire(data.token.expire)
                        if (ObjectUtils.isNotEmpty(data.nickname)) {
                            AppStorage.saveUsername(data.nickname)
                        }
                        if (ObjectUtils.isNotEmpty(data.avatar)) {
                            AppStorage.saveUserAvatar(data.avatar)
                        }
                        AppStorage.saveLoginInfo(data)
                        AppStorage.saveLoginType("google")
                        data.id?.let {
                            EventTracker.setFirebaseUserId(APP.context, it)
                        }

                        SensorsDataAPI.sharedInstance().loginWithKey("identity_uid", data.id)
                        SensorsDataAPI.sharedInstance().profileAppend("user_email", data.email)
                        SensorsDataAPI.sharedInstance()
                            .profileAppend("user_google_name", data.nickname)
                        dialog.dismissAllowingStateLoss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                is EmptyResponse -> {

                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $response ")
                    // Loading is dismissed with the failure's info text only when it is present;
                    // CompletionResponse still hides the loadingText variant.
                    response.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    // Both collectors here are built with logoutOnError false, so this branch is
                    // skipped; a missing code is passed as 1.
                    if (logoutOnError) {
                        AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                    }
                    // let without a safe call runs whether or not exception is null, so every
                    // failure shows the toast.
                    response.exception.let {
                        ToastUtils.showLong("Login error")
                    }

                }

                is CompletionResponse -> {
                    if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                }
            }
        }

    }

    /**
     * Facebook登录相关
     */
    private fun initFacebookLogin() {
        // Must run before any Facebook login result arrives, since onActivityResult forwards to
        // this manager.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // A successful Facebook login is not enough on its own; the profile is fetched
                // first and only then is the token sent to the backend.
                requestFacebookProfile(result)
            }

            override fun onCancel() {
                ToastUtils.showLong("Cancel login")
            }

            override fun onError(error: FacebookException) {
                LogUtils.e("facebook登录报错", error.message ?: "")
                ToastUtils.showLong("Login error")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding lets the Facebook SDK dispatch the result to the callback registered in
        // initFacebookLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back presses and outside touches cannot close it, so only the close button or a
        // successful login dismisses it.
        dialog?.setCancelable(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    /**
     * 获取Facebook用户信息
     */
    private fun requestFacebookProfile(result: LoginResult) {
        // The loading text matches the one dismissed in onFacebookProfileResult.
        APP.eventViewModel.showLoading("Loading")
        val request = GraphRequest.newMeRequest(
            result.accessToken
        ) { obj: JSONObject?, _: GraphResponse? ->
            onFacebookProfileResult(result, obj)
        }

        val parameters = Bundle()
        // Limits the Graph "me" response to these three fields, which is where id and name are
        // read from.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        // Runs off the main thread; the lambda above receives the JSON object, or null when the
        // request failed.
        request.executeAsync()
    }

    /**
     * 处理Facebook返回结果
     */
    private fun onFacebookProfileResult(result: LoginResult, obj: JSONObject?) {
        APP.eventViewModel.dismissLoading("Loading")

        // A null or empty profile stops the login here, and the access token is never sent.
        if (ObjectUtils.isEmpty(obj)) {
            ToastUtils.showLong("Information acquisition failure")
            return
        }

        val id = obj?.optString("id")
        val name = obj?.optString("name")

        if (name != null && id != null) {
            val token = result.accessToken.token
            // Only the access token goes to the backend; the id and name only decide whether to
            // proceed.
            viewModel.tokenLogin(token.orEmpty())
        } else {
            ToastUtils.showLong("Information acquisition failure")
        }
    }

    /**
     * Google登录通知
     */
    private fun observeRegisterState() {
        // thirdPartyLoginFlow is fed by viewModel.thirdPartyLogin, which handleGoogleSignInResult
        // calls, so its results are recorded as a Google login.
        launchInFragment {
            viewModel.thirdPartyLoginFlow.collect(
                GoogleLoginCollector(
                    true,
                    "loading...",
                    true,
                    false,
                    this@LoginDialog
                )
            )
        }
    }

    /**
     * 处理登录后的结果数据
     */
    private class FacebookLoginCollector(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val release: Boolean,
        private val logoutOnError: Boolean,
        private val dialog: LoginDialog,
    ) :
        FlowCollector<BaseResponse> {
        /**
         * Same flow as the Google collector, except it also sends an AccountLogin event and its
         * success branch has no try, so an exception there propagates to the collecting coroutine.
         */
        override suspend fun emit(response: BaseResponse) {
            when (response) {
                is StartResponse -> {
                    if (showLoading) APP.eventViewModel.showLoading(loadingText)
                }

                is SuccessResponse -> {
                    val data = response.data as LoginBean
                    AppStorage.saveSession(data.token.token)
                    AppStorage.saveExpire(data.token.expire)
                    if (ObjectUtils.isNotEmpty(data.nickname)) {
                        AppStorage.saveUsername(data.nickname)
                    }
                    if (ObjectUtils.isNotEmpty(data.avatar)) {
                        AppStorage.saveUserAvatar(data.avatar)
                    }
                    AppStorage.saveLoginInfo(data)
                    AppStorage.saveLoginType("facebook")
                    data.id?.let {
                        EventTracker.setFirebaseUserId(APP.context, it)
                    }

                    val map = hashMapOf<String, String>()
                    map["login_method"] = "facebook"
                    EventTracker.trackEvent("AccountLogin", map)

                    SensorsDataAPI.sharedInstance().loginWithKey("identity_uid", data.id)
                    SensorsDataAPI.sharedInstance().profileAppend("user_email", data.email)
                    SensorsDataAPI.sharedInstance()
                        .profileAppend("user_facebook_name", data.nickname)
                    dialog.dismissAllowingStateLoss()
                }

                is EmptyResponse -> {

                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $response ")
                    response.info?.let {
                        APP.eventViewModel.dismissLoading(it)
                    }
                    if (logoutOnError) {
                        AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                    }
                    response.exception.let {
                        LogUtils.e("请求自己的服务器登录Facebook", "Facebook Login error")
                        ToastUtils.showLong("Login error")
                    }
                }

                is CompletionResponse -> {
                    if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                }
            }
        }

    }

    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed, which the catch below absorbs
            // after hiding the loading shown in onGoogleSignInResult.
            val account = task.getResult(ApiException::class.java)//获取登录的用户信息
            APP.eventViewModel.dismissLoading("Loading")
            if (account.idToken != "") {
                // A null ID token is passed on as an empty string by orEmpty.
                viewModel.thirdPartyLogin(account.idToken.orEmpty())
            }
        } catch (e: ApiException) {
            APP.eventViewModel.dismissLoading("Loading")
        }
    }

    /**
     * Chooses the page from the span's own text: labels containing "Terms of Service" or
     * "Persyaratan" open the page titled by title_hssyxy, and all others open the one titled by
     * titp.
     */
    private inner class AgreementSpan(private val text: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (!text.contains("Terms of Service") && !text.contains("Persyaratan")) {
                WebNavigator.open(
                    WebBean(
                        resources.getString(R.string.titp),
                        "https://api.studio.example/game/policy.html")
                )
            } else {
                WebNavigator.open(
                    WebBean(
                        resources.getString(R.string.title_hssyxy),
                        "https://api.studio.example/game/about.html")
                )
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(widget)
        }

        override fun updateDrawState(ds: TextPaint) {
            // The base call applies the default link styling, and the theme colour and underline
            // then override it.
            super.updateDrawState(ds)

            ds.color =
                ContextCompat.getColor(APP.context, R.color.base_theme) //颜色
            ds.isUnderlineText = true //下划线
        }
    }
}
