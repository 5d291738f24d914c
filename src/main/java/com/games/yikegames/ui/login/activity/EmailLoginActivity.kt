/*
 * Drives sign-in and registration by email and password, Google and Facebook, all through
 * AccountViewModel. initView wires the click listeners and the agreement links, and initData then
 * starts collectors on four response flows and sets up both third-party clients. Each flow handles
 * its responses the same way: a start shows a loading dialog, a failure or completion hides it,
 * and a success passes a LoginBean to saveLoginAndNavigate. That method stores the session, closes
 * every activity and opens MainActivity. The Google result returns through signInLauncher, and the
 * Facebook result returns through onActivityResult and callbackManager.
 */
package com.games.yikegames.ui.login.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.account.AccountViewModel
import app.config.WebNavigator
import app.session.AppStorage
import app.util.launchInActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.RegexUtils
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
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import app.binding.LoginBinding

/**
 * 邮箱登录页面
 */
class EmailLoginActivity : BaseActivity<LoginBinding>(R.layout.activity_email_login) {

    // Facebook 回调管理器
    private lateinit var callbackManager: CallbackManager

    // 协议点击关键词
    private val agreementTerms: ArrayList<String> = arrayListOf()

    // 当前邮箱和密码输入
    private lateinit var email: String
    /**
     * email and password are assigned only in the register click branch, before validation, and
     * are read nowhere else in this class.
     */
    private lateinit var password: String

    // Google 登录配置
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Set in initGoogleSignIn during initData; a Google button click before that would hit an
     * uninitialized lateinit property and throw.
     */
    private lateinit var googleSignInOptions: GoogleSignInOptions

    // 绑定View事件
    private val clickListener: View.OnClickListener = View.OnClickListener { view: View ->
        when (view.id) {
            // Delegates to etShowOrHide with the password field and its eye icon.
            R.id.iv_eye -> {
                etShowOrHide(binding.etLoginPassword, binding.ivEtPassword)
            }

            // Despite the id, this branch reads both fields, validates them and calls register,
            // whose responses arrive on registerFlow. For example, a valid email with password
            // "12345" (length 5) shows the tipsP toast and sends no request.
            R.id.btn_register -> {
                email = binding.etEmail.text.toString()
                password = binding.etLoginPassword.text.toString()
                if (!RegexUtils.isEmail(email)) {
                    APP.eventViewModel.showToast(getString(R.string.tipsE))
                    return@OnClickListener
                }
                // Only length is checked and nothing is trimmed, so six spaces pass.
                if (password.length < 6) {
                    APP.eventViewModel.showToast(getString(R.string.tipsP))
                    return@OnClickListener
                }
                viewModel.register(email, password)
            }

            // Opens the registration screen without finishing this one.
            R.id.tv_log -> {
                EmailRegistActivity.start(this@EmailLoginActivity)
            }

            // The outcome of loadUserInfo is handled by the userInfoFlow collector started in
            // initServices.
            R.id.btn_no -> {
                viewModel.loadUserInfo()
            }

            // 谷歌一键登录
            R.id.iv_google_login -> {
                // The client comes from initGoogleSignIn, and the result is handled by
                // signInLauncher.
                val signInIntent = googleSignInClient.signInIntent
                signInLauncher.launch(signInIntent)
            }

            // Facebook 一键登录
            R.id.iv_facebook_login -> {
                // The login result comes back through onActivityResult into callbackManager, which
                // calls the callback registered in initFacebookLogin.
                val permissionList = arrayListOf("public_profile", "email", "user_friends")
                LoginManager.getInstance().logInWithReadPermissions(this@EmailLoginActivity, permissionList)
            }
        }

    }

    /**
     * Runs before initData, so these listeners exist before the clients they use are initialised.
     */
    override fun initView() {
        with(binding) {
            // 绑定监听事件
            ivEye.setOnClickListener(clickListener)
            tvLog.setOnClickListener(clickListener)
            ivGoogleLogin.setOnClickListener(clickListener)
            ivFacebookLogin.setOnClickListener(clickListener)
            btnRegister.setOnClickListener(clickListener)
            btnNo.setOnClickListener(clickListener)
            // 设置协议点击
            val agreementMsg: String = tvAgreement.text.toString()
            // Terms are appended on every initView call. Only those that actually occur in the
            // agreement text receive a span; absent ones are skipped.
            agreementTerms += "Terms of Service"
            agreementTerms += "Privacy Policy"
            agreementTerms += "Persyaratan Layanan"
            agreementTerms += "Kebijakan pribadi"
            val builder = buildAgreementSpans(agreementMsg, agreementTerms)
            // Replaces the plain text with the spanned copy, and the LinkMovementMethod set next
            // makes the spans respond to taps.
            tvAgreement.text = builder
            // 设置链接点击
            tvAgreement.movementMethod = LinkMovementMethod.getInstance()
            // 设置焦点事件
            etEmail.setOnFocusChangeListener { v, hasFocus ->
                etEmail.isSelected = hasFocus
            }
            // Mirrors the focus state into isSelected, so a selector background can reflect focus.
            etLoginPassword.setOnFocusChangeListener { v, hasFocus ->
                etLoginPassword.isSelected = hasFocus
            }
        }
    }

    /**
     * For each term, this scans every start index of text and spans each occurrence it finds, so a
     * repeated term becomes clickable every time. For "Agree to Terms of Service and Privacy
     * Policy", two spans are created. Matching is case-sensitive.
     */
    private fun buildAgreementSpans(text: String, otherText: ArrayList<String>): CharSequence {
        val spannableString = SpannableStringBuilder(text)
        for (i in otherText.indices) {
            val a = otherText[i]
            for (startIndex in 0 until text.length) {
                // regionMatches returns false when the term would run past the end of text, so no
                // bounds check is needed.
                if (text.regionMatches(startIndex, a, 0, a.length)) {
                    // Each occurrence gets its own ClickableSpan object, which captures the term
                    // a.
                    spannableString.setSpan(object : ClickableSpan() {
                        override fun onClick(view: View) {
                            // The route is chosen from the term's content: "Terms of Service" or
                            // any term containing "Persyaratan" opens the service agreement, and
                            // every other term opens the privacy policy.
                            if (a.contains("Terms of Service") || a.contains("Persyaratan")) {
                                WebNavigator.open(
                                    WebBean(
                                        resources.getString(R.string.service_agreement),
                                        "https://api.portal.example/game/about.html"
                                    )
                                )
                            } else {
                                WebNavigator.open(
                                    WebBean(
                                        resources.getString(R.string.privacy_policy),
                                        "https://api.portal.example/game/policy.html"
                                    )
                                )
                            }

                        }

                        // Overrides the default link look with the app colour and an underline.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = ContextCompat.getColor(APP.context, R.color.color_FF233D)
                            ds.isUnderlineText = true
                        }
                    }, startIndex, startIndex + a.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
        // The span positions match the original text because the builder is built from that same
        // string.
        return spannableString
    }

    /**
     * Forwards the result to callbackManager so the Facebook SDK can deliver it. callbackManager
     * is a lateinit property set in initFacebookLogin, so it must exist before any result arrives.
     * Google results do not come through here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * All asynchronous setup starts here, after initView.
     */
    override fun initData() {
        this@EmailLoginActivity.initServices()
    }


    /** 初始化第三方登录并监听登录结果 */
    private fun initServices() {
        // The collectors and the Facebook callback are registered before any user action, so no
        // login response is missed.
        observeLoginState()
        // Google登录
        initGoogleSignIn()
        // 检测登录状态
        observeAuthState()
        //  Facebook登录
        initFacebookLogin()
        // 登录结果，成功后跳转主页
        launchInActivity {
            // Handles responses to loadUserInfo. A success casts data to LoginBean, which throws
            // if the data has another type.
            viewModel.userInfoFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> {
                        saveLoginAndNavigate(response.data as LoginBean)
                    }

                    is EmptyResponse -> {}
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        // With a null info, the loading dialog stays open until a
                        // CompletionResponse hides it.
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    }

                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                }
            }
        }

        // 登录结果，成功后跳转主页
        launchInActivity {
            // Handles responses to register, with the same handling as the collector above.
            viewModel.registerFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")

                    is SuccessResponse -> {
                        saveLoginAndNavigate(response.data as LoginBean)
                    }

                    is EmptyResponse -> {}
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    }

                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                }
            }
        }
    }

    /**
     * Shared success path for all four flows. The token is always saved, while nickname and avatar
     * are written only when they are not empty. finishAllActivities runs before MainActivity
     * starts with the argument "2", so the login screens leave no back stack.
     */
    private fun saveLoginAndNavigate(login: LoginBean) {
        AppStorage.saveSession(login.token.token)
        if (ObjectUtils.isNotEmpty(login.nickname)) AppStorage.saveUsername(login.nickname)
        if (ObjectUtils.isNotEmpty(login.avatar)) AppStorage.saveUserAvatar(login.avatar)
        AppStorage.saveLoginInfo(login)
        ActivityUtils.finishAllActivities()
        MainActivity.start(this@EmailLoginActivity, "2")
    }

    // Facebook 登录
    private fun initFacebookLogin() {
        // Must run before the Facebook button is used, because onActivityResult forwards to this
        // manager.
        callbackManager = CallbackManager.Factory.create()

        // The callback is registered on the LoginManager singleton and is paired with this
        // activity's callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                LogUtils.e("成功")
                handleFacebookLogin(result)
            }

            override fun onCancel() {
                // A cancelled Facebook login only shows a toast; the account flows receive
                // nothing.
                APP.eventViewModel.showToast("Cancel login")
            }

            override fun onError(error: FacebookException) {
                LogUtils.e("报错", GsonUtils.toJson(error))
            }
        })
    }

    /**
     * Asks the Graph API for the id, name and email of the user who just logged in, then passes
     * the name and id to updateProfile.
     */
    private fun handleFacebookLogin(result: LoginResult) {
        val request = GraphRequest.newMeRequest(result.accessToken) { jsonObject, response ->
            if (ObjectUtils.isEmpty(jsonObject)) {
                APP.eventViewModel.showToast("Information acquisition failure")
                return@newMeRequest
            }
            LogUtils.e("用户信息", jsonObject)
            // optString returns an empty string for a missing key, so a non-null object always
            // yields non-null id and name here. An absent field therefore reaches updateProfile as
            // an empty string.
            val id = jsonObject?.optString("id")
            val name = jsonObject?.optString("name")
            if (name != null && id != null)
                viewModel.updateProfile(name, id)
            else
                APP.eventViewModel.showToast("Information acquisition failure")
        }
        val bundle = Bundle()
        bundle.putString(
            "fields",
            "id,name,email"
        )
        request.parameters = bundle
        // Runs in the background, and the lambda above handles the reply when it arrives.
        request.executeAsync()

    }

    // 谷歌登录初始化
    private fun initGoogleSignIn() {
        // Requests the id, profile, email and an ID token bound to the given web client id. The ID
        // token is what handleGoogleSignInTask sends to the server.
        googleSignInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestProfile()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        // The client is bound to this activity and reused for every Google button click.
        googleSignInClient = GoogleSignIn.getClient(this@EmailLoginActivity, googleSignInOptions)
    }

    // 使用 registerForActivityResult 代替 startActivityForResult
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // resultCode 0 is Activity.RESULT_CANCELED. Any other result is parsed as a sign-in.
        if (it.resultCode != 0) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(it.data)
            handleGoogleSignInTask(task)
        } else {
            // On a cancel that still carries data, the result is read only to surface an
            // ApiException through the catch block.
            if (it.data != null) {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(it.data)
                    val account = task.getResult(ApiException::class.java)
                } catch (e: ApiException) {
                    val errorCode = e.statusCode
                    val errorMessage = e.message
                    // Status code 7 additionally shows a "Network error" toast, and every
                    // ApiException's message is logged.
                    if (errorCode == 7) {
                        // 网络错误处理逻辑
                        APP.eventViewModel.showToast("Network error")
                    }
                    LogUtils.e("错误", errorMessage)
                }
            }
        }
    }

    // 谷歌登录观察到的回调数据
    private fun observeLoginState() {
        // Collects thirdPartyLoginFlow, which is fed by the thirdPartyLogin call from the Google
        // path.
        launchInActivity {
            viewModel.thirdPartyLoginFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> {
                        // Records the login type before the shared save and navigation.
                        AppStorage.saveLoginType("google")
                        saveLoginAndNavigate(response.data as LoginBean)
                    }

                    is EmptyResponse -> {}
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    }

                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                }
            }
        }
    }

    // Facebook 登录观察到的回调数据
    private fun observeAuthState() {
        // Collects tokenLoginFlow; a success here is recorded with the login type "facebook".
        launchInActivity {
            viewModel.tokenLoginFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> {
                        // The type is stored before saveLoginAndNavigate finishes the activities.
                        AppStorage.saveLoginType("facebook")
                        saveLoginAndNavigate(response.data as LoginBean)
                    }

                    is EmptyResponse -> {}
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    }

                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                }
            }
        }
    }

    // 谷歌授权登录结果
    private fun handleGoogleSignInTask(task: Task<GoogleSignInAccount>) {
        // getResult rethrows a failed sign-in as an ApiException, and its message is shown as a
        // toast.
        try {
            val account = task.getResult(ApiException::class.java)
            // Only an exact empty string skips the call; a null idToken passes the check and is
            // sent as "".
            if (account.idToken != "") {
                viewModel.thirdPartyLogin(account.idToken ?: "")
            }
        } catch (e: ApiException) {
            LogUtils.e("google信息解析出错")
            APP.eventViewModel.showToast(e.message)
        }
    }

    // 获取注册登录使用的ViewModel
    private val viewModel: AccountViewModel by viewModels()

    companion object
}
