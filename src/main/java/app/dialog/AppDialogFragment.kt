/*
 * Shows a DialogMsgBean passed through the fragment arguments, binds it to the layout, and reports
 * which of its two buttons was pressed. Callers build it with newInstance and may call setListener
 * before it is shown. initView then reads the bean back and wires the buttons. Each click
 * dismisses the dialog, passes the same bean to the listener, and then records the click for
 * analytics.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import app.binding.AppDialogBinding
import com.games.yikegames.R
import com.games.yikegames.base.BaseDialogFragment
import com.games.yikegames.logic.model.DialogMsgBean
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class AppDialogFragment : BaseDialogFragment<AppDialogBinding>() {

    companion object {

        fun newInstance(checkApp: DialogMsgBean): AppDialogFragment {
            val args = Bundle()
            // initView reads the bean back under this same key.
            args.putSerializable("APP_DIALOG", checkApp)
            val fragment = AppDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set only in initView; if reading the arguments fails, it stays unset.
     */
    private lateinit var dialogMsgBean: DialogMsgBean

    private fun onConfirmClick(view: View) {
        dismissAllowingStateLoss()
        this.listener?.onConfirm(dialogMsgBean)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onDismissClick(view: View) {
        dismissAllowingStateLoss()
        this.listener?.onDismiss(dialogMsgBean)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Stays null until setListener is called, so clicks then only dismiss and track.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onConfirm(dialogMsgBean: DialogMsgBean)
        fun onDismiss(dialogMsgBean: DialogMsgBean)
    }

    override fun initView() {
        try {
            dialogMsgBean =
                arguments?.getSerializable("APP_DIALOG") as DialogMsgBean
            binding.dialogMsgBean = dialogMsgBean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        binding.dismissBtn.visibility = View.VISIBLE
        binding.confirmBtn.visibility = View.VISIBLE
        binding.confirmBtn.setOnClickListener { onConfirmClick(it) }
        binding.dismissBtn.setOnClickListener { onDismissClick(it) }
    }


    override fun getLayoutId(): Int {
        return R.layout.dialog_app_custom
    }
}
