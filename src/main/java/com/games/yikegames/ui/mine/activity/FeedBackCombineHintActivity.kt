/*
 * Displays a static feedback-record hint screen whose only action is the back button, which closes
 * it and reports the click to analytics. start opens it with a plain intent that carries no
 * extras.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.view.View
import app.binding.FeedBackCombineHintBinding
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.safedk.android.utils.Logger
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class FeedBackCombineHintActivity : BaseActivity<FeedBackCombineHintBinding>(R.layout.activity_feedback_combine_hint) {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, FeedBackCombineHintActivity::class.java)
            // A fixed debug line is logged just before the activity is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(intent)
        }
    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)

        // 设置标题和返回按钮
        binding.viewTitle.titleText.text = resources.getString(R.string.feed_back_record)
        binding.viewTitle.backButton.setOnClickListener { onBackClick(it) }
    }

    /**
     * No data is loaded; the page shows only its layout and title.
     */
    override fun initData() {
    }

    private fun onBackClick(view: View) {
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
}
