/*
 * Lets the user choose between two app languages and restarts the app in the chosen one. On open,
 * the selection icons show the stored language. Tapping a panel logs an event, saves the language
 * and clears the shared category list. It then relaunches MainActivity in a fresh task and closes
 * this screen.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import app.binding.ToolbarPanelBinding
import app.session.AppStorage
import app.util.AppLanguage
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.uitl.EventTracker

class LanguageActivity : BaseActivity<ToolbarPanelBinding>(R.layout.activity_language) {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LanguageActivity::class.java))
        }
    }

    override fun initData() {

    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)
        binding.viewTitle.titleText.text = resources.getString(R.string.general_profile_language_setting)
        binding.viewTitle.backButton.setOnClickListener {
            finish()
        }
        binding.leftPanel.setOnClickListener {
            binding.leftIcon.isSelected = true
            binding.rightIcon.isSelected = false
            applyLanguage(AppLanguage.ENGLISH.language)
        }
        binding.rightPanel.setOnClickListener {
            binding.leftIcon.isSelected = false
            binding.rightIcon.isSelected = true
            applyLanguage(AppLanguage.IN.language)
        }

        // Both icons are cleared and then exactly one is set, so a stored value other than "in",
        // including none, highlights the left (English) panel.
        binding.leftIcon.isSelected = false
        binding.rightIcon.isSelected = false
        if (AppStorage.getLanguage2() == "in") {
            binding.rightIcon.isSelected = true
        } else {
            binding.leftIcon.isSelected = true
        }
    }

    private fun applyLanguage(language: String) {
        val trackMap = HashMap<String, String>()
        // Any language other than English is logged as "Indonesian", so the two panels map onto
        // the two tracked types.
        if (language == AppLanguage.ENGLISH.language) {
            trackMap["type"] = "English"
        } else {
            trackMap["type"] = "Indonesian"
        }
        EventTracker.trackEvent("language_set_success", trackMap)
        // The choice is saved before MainActivity is launched below.
        AppStorage.saveLanguage(language)
        APP.categoryList = null
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("changeLanguage", language)
        // CLEAR_TASK together with NEW_TASK removes every existing activity in the task, so back
        // navigation cannot reach screens created before the change.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
