/*
 * Lets the user change their nickname. initView fills the input with the stored username, and the
 * right-hand title button sends non-empty text to AccountViewModel.updateName. initData collects
 * the view model's updateResultFlow with a NicknameResponseCollector, which reads this activity's
 * nickname field to update stored data once the request finishes. The save click assigns nickname
 * before calling updateName, so the collector sees the text that was submitted.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.account.AccountViewModel
import app.binding.ActivityNicknameBinding
import app.session.AppStorage
import app.util.launchInActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ObjectUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.safedk.android.utils.Logger
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class NickNameActivity : BaseActivity<ActivityNicknameBinding>(R.layout.activity_modify_nickname) {
    /**
     * Created by the viewModels() delegate, so it is scoped to this activity and kept across
     * configuration changes.
     */
    val viewModel : AccountViewModel by viewModels()
    /**
     * Internal so NicknameResponseCollector in the same module can read it; it holds the last
     * submitted text and stays empty until the first save.
     */
    internal var nickname = ""

    companion object{
         fun start(context : Context) {
            val intent = Intent(context, NickNameActivity::class.java)
            startActivityLogged(context, intent)
        }

        // Logs the call, then starts the activity if an intent was given
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // The debug line is written even when there is no intent; a null intent then starts
            // nothing.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    override fun initView() {
        // Adds a top margin equal to the status bar height so the title bar sits below it.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.titleBar.titleBar)
        binding.titleBar.titleText.text = getString(R.string.change_nickname)
        binding.titleBar.backButton.setOnClickListener { view ->
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        binding.titleBar.tvTitleRight.text = getString(R.string.item_save)
        binding.titleBar.tvTitleRight.visibility = View.VISIBLE
        binding.titleBar.tvTitleRight.setTextColor(ContextCompat.getColor(this,R.color.resultRed))
        binding.titleBar.tvTitleRight.setOnClickListener { view ->
            nickname = binding.etNickname.text.toString()
            // Only a zero-length string is rejected here; text made only of spaces is still sent.
            // The click is tracked on both paths.
            if (ObjectUtils.isEmpty(nickname)) {
                APP.eventViewModel.showToast(resources.getString(R.string.tip_set_nickname))
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return@setOnClickListener
            }
            // No result comes back from this call; the outcome arrives through updateResultFlow,
            // which is collected in initData.
            viewModel.updateName(nickname)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        val s = AppStorage.getUsername()
        showNickname(s)

    }

    private fun showNickname(content: String) {
        binding.etNickname.text = Editable.Factory.getInstance().newEditable(content)
        // Puts the caret after the last character; for "abc" the selection is 3.
        binding.etNickname.setSelection(content.length)
    }

    override fun initData() {
        launchInActivity {
            // Collection suspends for the life of the launched coroutine. The loading flag and
            // message drive the collector's Start and Completion handling, and logoutOnFailure
            // false keeps failures from reaching AuthGuard.
            viewModel.updateResultFlow.collect(
                NicknameResponseCollector(
                    true,
                    "loading...",
                    forceLoading = true,
                    logoutOnFailure = false,
                    activity = this@NickNameActivity
                )
            )
        }
    }
}
