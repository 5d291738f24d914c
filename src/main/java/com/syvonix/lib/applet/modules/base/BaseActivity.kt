package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent

/** The base of the runtime's own screens (outside applets). */
open class BaseActivity : AppCompatActivity() {

    /** The status bar takes the screen's colours. */
    fun initStatusBar() = setStatusBarTransparent(this, null, null)
}
