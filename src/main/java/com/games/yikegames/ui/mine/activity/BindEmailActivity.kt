/*
 * Takes an email and a code from two text fields, checks them when the confirm button is pressed,
 * and passes them to the account view model's login call. The result comes back as a stream of
 * response states. observeState starts collecting that stream from initData and turns each state
 * into a loading indicator, its removal, or closing the screen. One click listener serves the back
 * button, the title's right text, the background container, the hint text and the eye icon.
 */
package com.games.yikegames.ui.mine.activity

import app.account.AccountViewModel
import android.graphics.Paint
import android.view.View
import androidx.activity.viewModels
import app.binding.FormBinding
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.RegexUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.util.launchInActivity

class BindEmailActivity : BaseActivity<FormBinding>(R.layout.activity_bind_email) {
    companion object {}

    private val viewModel by viewModels<AccountViewModel>()

    /**
     * Each branch either returns early after its own tracking call or falls through to the shared
     * tracking call at the end, so every click is tracked exactly once. Ids that match no branch
     * are only tracked.
     */
    private val clickListener = View.OnClickListener {

        when (it.id) {
            R.id.bt_login_confirm -> {
                val email = binding.firstInput.text.toString()
                val code = binding.secondInput.text.toString()
                // An address that fails the email pattern stops here. This includes a blank field,
                // so the code is checked only once the email is well formed.
                if (!RegexUtils.isEmail(email)) {
                    APP.eventViewModel.showToast(getString(R.string.email_format_error))
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@OnClickListener
                }
                // An empty code shows the code hint as a toast rather than a separate error
                // message.
                if (ObjectUtils.isEmpty(code)) {
                    APP.eventViewModel.showToast(getString(R.string.code_hint))
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    return@OnClickListener
                }
                // This is reached only when both checks pass. The result arrives through loginFlow
                // in observeState, not here.
                viewModel.login(email, code)
            }

            // Tapping the background container closes the screen exactly as the back button does.
            R.id.container,
            R.id.back_button -> finish()

            R.id.icon -> {
                etShowOrHide(binding.secondInput, binding.icon)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    override fun initView() {

        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)

        binding.viewTitle.backButton.setOnClickListener(clickListener)

        binding.viewTitle.titleText.text = getString(R.string.re_login)

        binding.viewTitle.tvTitleRight.text = getString(R.string.respond)
        // Or-ing the underline flag into the current flags keeps every paint flag the view already
        // had.
        binding.viewTitle.tvTitleRight.paint.flags =
            binding.viewTitle.tvTitleRight.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        binding.viewTitle.tvTitleRight.setOnClickListener(clickListener)
        binding.viewTitle.tvTitleRight.visibility = View.VISIBLE

        binding.container.setOnClickListener(clickListener)

        binding.hintText.setOnClickListener(clickListener)

        binding.icon.setOnClickListener(clickListener)
    }

    /**
     * Only the login state stream is hooked up here; the form and its listeners are wired in
     * initView.
     */
    override fun initData() {
        observeState()
    }

    private fun observeState() {
        launchInActivity {
            // Start shows a loading indicator, and Completion removes it with the same text.
            // Success and Empty both close the screen, so a reply with no body also counts as a
            // finished login.
            viewModel.loginFlow.collect { response ->
                when (response) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> finish()
                    is EmptyResponse -> finish()
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $response ")
                        val info = response.info
                        // A failure without info is only logged, and any loading indicator is left
                        // for the Completion branch to remove.
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                    }
                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                }
            }
        }
    }
}
