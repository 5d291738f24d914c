/*
 * Displays a confirmation screen after feedback is submitted, titled with the same feedback title
 * string as the feedback hub. The back button closes it and reports the click to analytics, and
 * start opens it with no extras.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.view.View
import app.binding.FeedBackSubmitSuccessBinding
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.safedk.android.utils.Logger
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class FeedBackSubmitSuccessActivity : BaseActivity<FeedBackSubmitSuccessBinding>(R.layout.activity_feedback_submit_success) {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, FeedBackSubmitSuccessActivity::class.java)
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(intent)
        }
    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)

        // 设置标题和返回按钮
        binding.viewTitle.titleText.text = resources.getString(R.string.feed_back_title)
        binding.viewTitle.backButton.setOnClickListener { onBackClick(it) }
    }

    /**
     * Nothing is loaded here, so the screen's content comes entirely from its layout.
     */
    override fun initData() {
    }

    private fun onBackClick(view: View) {
        // finish runs before the tracking call, and the click is still recorded as the screen
        // closes.
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
}
