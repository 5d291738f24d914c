/*
 * Registration screen: the user enters an email and a password, and the click handler checks both
 * and then calls the view model's resetPassword with them. The result arrives on
 * resetPasswordFlow, which initData starts collecting. That collector shows and hides a loading
 * indicator. On success it stores the returned session and profile, finishes every activity and
 * opens MainActivity. The agreement text gets clickable links to the terms and privacy pages, and
 * the two input fields mark themselves selected while they have focus.
 */
package com.games.yikegames.ui.login.activity

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.account.AccountViewModel
import app.binding.ActivityEmailRegistBinding
import app.config.WebNavigator
import app.network.AuthGuard
import app.session.AppStorage
import app.util.launchInActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.RegexUtils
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

class EmailRegistActivity : BaseActivity<ActivityEmailRegistBinding>(R.layout.activity_email_regsit) {

    /**
     * Both are set on each register click, before the checks run; reading either one before the
     * first click throws, because they are lateinit.
     */
    private lateinit var email: String
    private lateinit var password: String

    /**
     * The four phrases to link inside the agreement text; setupTermsText fills the list.
     */
    private val termsList = ArrayList<String>()
    private val viewModel by viewModels<AccountViewModel>()

    override fun initView() {
        binding.btnRegister.setOnClickListener(clickListener)
        binding.btnBack.setOnClickListener(clickListener)
        binding.btnPasswordToggle.setOnClickListener(clickListener)

        setupTermsText()
        setupFocusListeners()
    }

    private fun setupTermsText() {
        // The agreement sentence comes from the layout's own text, so a phrase becomes a link only
        // if it appears there exactly, with the same case.
        val str = binding.tvAgreement.text.toString()
        termsList.add("Terms of Service")
        termsList.add("Privacy Policy")
        termsList.add("Persyaratan Layanan")
        termsList.add("Kebijakan pribadi")
        binding.tvAgreement.text = buildTermsSpans(str, termsList)
        // LinkMovementMethod is what passes taps on to ClickableSpan; without it the spans are
        // drawn but cannot be clicked.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
    }

    private val clickListener = View.OnClickListener { view ->
        handleClick(view)
    }

    private fun handleClick(view: View) {
        when {
            view.id == R.id.btn_password_toggle -> etShowOrHide(binding.etRegisterPassword, binding.ivEtPassword)
            view.id == R.id.btn_back -> onBackPressed()
            view.id == R.id.btn_register -> {
                email = binding.etRegisterEmail.text.toString()
                password = binding.etRegisterPassword.text.toString()
                // Both checks show a toast and return before any request is sent. A five-character
                // password such as 12345 is rejected, and 123456 passes.
                if (!RegexUtils.isEmail(email)) {
                    APP.eventViewModel.showToast(getString(R.string.verification_fail))
                    return
                }

                if (password.length < 6) {
                    APP.eventViewModel.showToast(getString(R.string.please_input_password))
                    return
                }

                // This only starts the request; observeRegisterState handles the result.
                viewModel.resetPassword(email, password)
            }
        }
    }

    /**
     * Compares each term with every index of content using a case-sensitive regionMatches and adds
     * a span for every match. For "Terms of Service and Privacy Policy", the first term spans 0 to
     * 16 and the second spans 21 to 35. A term missing from the text adds nothing. The inclusive
     * flags let text inserted at either edge join the span.
     */
    private fun buildTermsSpans(content: String, tag: ArrayList<String>): CharSequence {
        val style = SpannableStringBuilder(content)
        tag.forEach { term ->
            for (index in content.indices) {
                if (content.regionMatches(index, term, 0, term.length, false)) {
                    style.setSpan(
                        TermsClickableSpan(term, this@EmailRegistActivity),
                        index,
                        (index + term.length),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
        }
        return style
    }

    /**
     * 条款点击事件处理类
     */
    private class TermsClickableSpan(
        private val term: String,
        private val activity: EmailRegistActivity
    ) : ClickableSpan() {
        override fun onClick(view: View) {
            // Terms of Service and any term containing Persyaratan open the service page. Every
            // other term, here Privacy Policy and Kebijakan pribadi, opens the privacy page.
            val webBean =
                if (term.contains("Terms of Service") || term.contains("Persyaratan")) {
                    WebBean(
                        activity.resources.getString(R.string.term_service),
                        "https://api.gamesite.example/game/about.html"
                    )
                } else {
                    WebBean(
                        activity.resources.getString(R.string.privacy_policy),
                        "https://api.gamesite.example/game/policy.html"
                    )
                }
            WebNavigator.open(webBean)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Draws the link in link_color with an underline, on top of the default link style.
            ds.color = ContextCompat.getColor(APP.context, R.color.link_color)
            ds.isUnderlineText = true
        }
    }

    /**
     * Each field's selected state follows its focus, so state-list backgrounds on the field can
     * react to it.
     */
    private fun setupFocusListeners() {
        binding.etRegisterEmail.setOnFocusChangeListener { v, hasFocus ->
            onEmailFocusChanged(v, hasFocus)
        }

        binding.etRegisterPassword.setOnFocusChangeListener { v, hasFocus ->
            onPasswordFocusChanged(v, hasFocus)
        }
    }

    private fun onEmailFocusChanged(view: View, hasFocus: Boolean) {
        binding.etRegisterEmail.isSelected = hasFocus
    }

    private fun onPasswordFocusChanged(view: View, hasFocus: Boolean) {
        binding.etRegisterPassword.isSelected = hasFocus
    }

    // 处理注册结果：显示/关闭加载，成功后保存登录信息并进入主页
    private fun observeRegisterState() {
        // The three locals fix the behaviour: loading is always shown with the same text, and the
        // unauthorized-logout check never runs.
        launchInActivity {
            val showLoading = true
            val loadingText = "loading..."
            val handleErrorCode = false
            viewModel.resetPasswordFlow.collect { response ->
                when (response) {
                    is StartResponse -> {
                        if (showLoading) {
                            APP.eventViewModel.showLoading(loadingText)
                        }
                    }
                    is SuccessResponse -> {
                        // The success payload is taken to be a LoginBean. Token and expiry are
                        // always saved, while nickname and avatar are saved only when non-empty.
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
                        // Every activity, this one included, is finished before MainActivity opens
                        // with "2", so Back cannot return to registration.
                        ActivityUtils.finishAllActivities()
                        MainActivity.start(this@EmailRegistActivity, "2")
                    }
                    is EmptyResponse -> {
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        val info = response.info
                        // When the failure carries a message, that message is passed to
                        // dismissLoading.
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                        if (handleErrorCode) {
                            AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        }
                        response.exception
                    }
                    is CompletionResponse -> {
                        // Completion hides the loading indicator shown at start.
                        if (showLoading) {
                            APP.eventViewModel.dismissLoading(loadingText)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun initData() {
        observeRegisterState()
    }

    companion object {
        /**
         * Opens this screen from the given activity, with no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, EmailRegistActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
