/*
 * Abstract base for activities bound to a data-binding type DB: it passes the layout id on to
 * BaseActivity, and each lifecycle override only calls its superclass.
 */
package com.games.yikegames.ui.base

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.games.yikegames.base.BaseActivity

abstract class BaseFoldActivity<DB : ViewDataBinding>(contentLayoutResId: Int = 0) :
    BaseActivity<DB>(contentLayoutResId) {

    override fun onCreate(savedInstanceState: Bundle?) {
       super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    companion object
}
