/*
 * Base for full-screen dialogs built on data binding: a subclass supplies a layout id and
 * initView, and onCreateView inflates the binding before calling initView. The dialog has no title
 * bar and a transparent window that matches the parent size. By default it cannot be cancelled by
 * touching outside or by the back key.
 */
package com.games.yikegames.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

abstract class BaseDialogFragment<DB : ViewDataBinding> : DialogFragment(),
    DialogInterface.OnKeyListener {
    lateinit var binding: DB

    @LayoutRes
    protected abstract fun getLayoutId(): Int
    protected abstract fun initView()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is assigned before initView runs, so subclasses can use it there; attachToParent
        // is false because the fragment adds the returned root itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        initView()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        dialog?.setCancelable(isCancelable)
        dialog?.setCanceledOnTouchOutside(isCancelable)
        // The key listener is attached only when not cancelable; a subclass that overrides
        // isCancelable to return true keeps the default back handling.
        if (!isCancelable) dialog?.setOnKeyListener(this)
    }

    override fun onStart() {
        super.onStart()
        // The window is resized in onStart, once the dialog window exists; the transparent
        // background removes the default dialog frame so only the layout shows.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
    }

    override fun isCancelable(): Boolean {
        return false
    }

    override fun onKey(
        dialog: DialogInterface?,
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        // Returning true for Back marks the event handled, so the dialog does not close on it;
        // every other key is left to default handling.
        return keyCode == KeyEvent.KEYCODE_BACK
    }

}
