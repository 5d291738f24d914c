/*
 * Shows a feedback hub with three buttons, which open the feedback type list, the suggestion form,
 * or the type list tied to a given app. start packs that app's icon and name into the launching
 * intent. The app-bound button reads them back only when it is pressed, so the activity holds no
 * state of its own. Each handler does its navigation or finish first and then reports the click to
 * the analytics tracker.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.view.View
import app.binding.FeedBackAppletBinding
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.safedk.android.utils.Logger
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class FeedBackAppletActivity : BaseActivity<FeedBackAppletBinding>(R.layout.activity_feedback_applet) {
    companion object {
        /**
         * The extras are stored under the keys appIcon and appName, the same keys
         * onOpenTypeListWithApp reads, so the two places must stay in step.
         */
        fun start(context: Context, appIcon: String, appName: String) {
            val intent = Intent(context, FeedBackAppletActivity::class.java)
            intent.putExtra("appIcon", appIcon)
            intent.putExtra("appName", appName)
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(intent)
        }
    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)

        // 设置标题和返回按钮
        binding.viewTitle.titleText.text = resources.getString(R.string.feed_back_title)
        binding.viewTitle.backButton.setOnClickListener { onBackClick(it) }

        // 设置按钮点击事件
        binding.openTypeList.setOnClickListener { onOpenTypeList(it) }
        binding.openSubmit.setOnClickListener { onOpenSubmit(it) }
        binding.openTypeListWithApp.setOnClickListener { onOpenTypeListWithApp(it) }
    }

    /**
     * Nothing is loaded at startup; the only data used are the intent extras read on click.
     */
    override fun initData() {
    }

    private fun onBackClick(view: View) {
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onOpenTypeList(view: View) {
        FeedBackTypeListActivity.start(this)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onOpenSubmit(view: View) {
        FeedBackSubmitActivity.launchSuggestions(this)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onOpenTypeListWithApp(view: View) {
        // If an extra is missing, for example when this screen was opened without start, an empty
        // string is passed on instead of null.
        val iconUrl = intent?.getStringExtra("appIcon") ?: ""
        val appName = intent?.getStringExtra("appName") ?: ""
        FeedBackTypeListActivity.startWithApp(this, iconUrl, appName)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
}
