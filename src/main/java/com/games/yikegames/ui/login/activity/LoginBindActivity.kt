/*
 * Hosts a LoginDialog as a fragment, added to login_container when the view is set up. A failed
 * transaction is only printed, and initData does nothing.
 */
package com.games.yikegames.ui.login.activity

import android.os.Handler
import android.os.Message
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.binding.ActivityLoginBindBinding
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import java.lang.ref.WeakReference
import login.dialog.LoginDialog

class LoginBindActivity : BaseActivity<ActivityLoginBindBinding>(R.layout.activity_login_bind) {

    private var handler = WeakActivityHandler(this@LoginBindActivity)

    companion object {}

    override fun initView() {
        try {
            val manager: FragmentManager = supportFragmentManager
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(R.id.login_container, LoginDialog())
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initData() {

    }

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep it in
     * memory. Messages are handled only while the activity can still be reached.
     */
    private class WeakActivityHandler(webView: LoginBindActivity) : Handler() {
        private val activityRef = WeakReference(webView)

        companion object {}

        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (activityRef.get() != null) {
                when (msg.what) {
                }
            }
        }
    }
}
