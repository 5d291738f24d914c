package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import app.binding.ActivityFeedbackTypeListBinding
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.ui.search.adapter.FeedBackTypeListAdapter

/**
 * Lists the feedback types; a tap opens the submit screen for that type. Started with an app, the
 * types are complaints about that app, otherwise problems with a function.
 */
class FeedBackTypeListActivity :
    BaseActivity<ActivityFeedbackTypeListBinding>(R.layout.activity_feedback_type_list) {

    companion object {
        // The ctype sent with each type is its position after these bases: function problems
        // 7 to 10, complaints 11 to 13 (the general form uses 1 to 6, suggestions 14).
        private const val FUNCTION_CTYPE_BASE = 7
        private const val REPORT_CTYPE_BASE = 11

        fun start(context: Context) {
            context.startActivity(Intent(context, FeedBackTypeListActivity::class.java))
        }

        fun startWithApp(context: Context, appIcon: String, appName: String) {
            val intent = Intent(context, FeedBackTypeListActivity::class.java)
            intent.putExtra("appIcon", appIcon)
            intent.putExtra("appName", appName)
            context.startActivity(intent)
        }
    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)
        binding.viewTitle.backButton.setOnClickListener { finish() }
    }

    override fun initData() {
        val isReport = intent.hasExtra("appName")
        binding.viewTitle.titleText.text =
            getString(if (isReport) R.string.feedback_report else R.string.feedback_function)
        val types = resources.getStringArray(
            if (isReport) R.array.feedback_report_types else R.array.feedback_function_types
        ).toMutableList()
        val adapter = FeedBackTypeListAdapter(types)
        adapter.setOnItemClickListener { _, _, position ->
            if (isReport) {
                FeedBackSubmitActivity.launchComplaints(
                    this,
                    intent.getStringExtra("appIcon") ?: "",
                    intent.getStringExtra("appName") ?: "",
                    types[position],
                    (REPORT_CTYPE_BASE + position).toString()
                )
            } else {
                FeedBackSubmitActivity.launchFunction(this, types[position], (FUNCTION_CTYPE_BASE + position).toString())
            }
        }
        binding.rvTypes.adapter = adapter
    }
}
