/*
 * Shows an update prompt for the CheckAppBean passed in through the fragment arguments, so the
 * fragment must be created with newInstance before initView runs. When status_force is "1", the
 * close button is hidden and tapping update leaves the dialog open; otherwise both buttons dismiss
 * it. Tapping update also opens the app store through StoreJumper.
 */
package com.games.yikegames.ui.main.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.games.yikegames.R
import com.games.yikegames.base.BaseDialogFragment
import com.games.yikegames.logic.model.CheckAppBean
import app.binding.AppUpdateDialogBinding
import app.config.WebNavigator
import app.util.StoreJumper

class AppUpdateDialogFragmentV2 : BaseDialogFragment<AppUpdateDialogBinding>() {

    private lateinit var checkApp: CheckAppBean

    companion object {
        fun newInstance(checkApp: CheckAppBean): AppUpdateDialogFragmentV2 {
            return AppUpdateDialogFragmentV2().apply {
                arguments = Bundle().apply {
                    putSerializable(WebNavigator.Keys.appSerializableKey, checkApp)
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_app_update_v2

    override fun initView() {
        // The cast fails if the arguments lack this key, as they do when the fragment is not built
        // by newInstance.
        checkApp = arguments?.getSerializable(WebNavigator.Keys.appSerializableKey) as CheckAppBean

        binding.apply {
            // Hands the bean to the layout's binding variable so the layout can read its fields.
            checkApp = this@AppUpdateDialogFragmentV2.checkApp
            ivUpdateClose.visibility =
                if (this@AppUpdateDialogFragmentV2.checkApp.status_force != "1") View.VISIBLE else View.GONE   // status_force: "1" 强制更新
            tvUpdate.setOnClickListener {
                run {
                    if (this@AppUpdateDialogFragmentV2.checkApp.status_force != "1") {
                        dismissAllowingStateLoss()
                    }
                    // context is null once the fragment is detached, and then no store jump
                    // happens.
                    context?.let { StoreJumper.jumpToAppStore(it) }
                }
            }
            ivUpdateClose.setOnClickListener {
                run {
                    dismissAllowingStateLoss()
                }
            }
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Clears the window's default background so only the layout's own drawing is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
