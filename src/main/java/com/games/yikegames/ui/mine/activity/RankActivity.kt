/*
 * Shows a ranking screen for one CategoryBean, passed as a serializable extra under the key
 * "bean". start packs the bean into the intent. initView sets the title text, the icon and the
 * back and close buttons, and initData puts a RankFragment built from the same bean into the
 * container. Both methods read the extra on their own.
 */
package com.games.yikegames.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import app.binding.ActivityRankBinding
import app.gamelist.RankFragment
import com.blankj.utilcode.util.BarUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.uitl.ImageLoader2
import com.safedk.android.utils.Logger
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class RankActivity : BaseActivity<ActivityRankBinding>(R.layout.activity_rank_list) {

    /**
     * Shared by the back and close buttons: both finish the activity, and every click that reaches
     * it is tracked.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.iv_back -> finish()
            R.id.iv_close -> finish()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    companion object {
        private const val EXTRA_KEY_BEAN = "bean"
        fun start(context: Context, categoryBean: CategoryBean) {
            val intent = Intent(context, RankActivity::class.java)
            // initView and initData read this back with getSerializableExtra under the same key.
            intent.putExtra(EXTRA_KEY_BEAN, categoryBean)
            startActivityLogged(context, intent)
        }

        // Logs the call, then starts the activity if an intent was given
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }


    override fun initView() {
        // Adds a top margin equal to the status bar height so the title bar sits below it.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.clTitleBar)
        // If the extra is missing or of another type, the cast throws here; the stack trace is
        // printed and the title and icon stay unset.
        try {
            binding.ivBack.visibility = View.VISIBLE
            binding.ivBack.setOnClickListener(clickListener)
            binding.ivClose.setOnClickListener(clickListener)


            val bean = intent.getSerializableExtra(EXTRA_KEY_BEAN) as CategoryBean
            binding.tvTitle.text = bean.title_class
            // The icon view is shown and loaded only when an icon string is present; the ""
            // fallback only satisfies the non-null parameter.
            if (!TextUtils.isEmpty(bean.icon)) {
                binding.ivTitleIcon.visibility = View.VISIBLE
                ImageLoader2.loadCrop(binding.ivTitleIcon, bean.icon ?: "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun initData() {
        val ft = supportFragmentManager.beginTransaction()
        // Reads the same extra again, this time outside any try block.
        val bean = intent?.getSerializableExtra(EXTRA_KEY_BEAN) as CategoryBean
        // replace removes any fragment already in the container before adding the new one.
        ft.replace(R.id.container, RankFragment.create4(bean))
        ft.commit()
    }
}
