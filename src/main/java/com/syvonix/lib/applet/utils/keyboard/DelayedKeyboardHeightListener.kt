/*
 * Debounces keyboard height reports on the main handler. Each new height replaces the pending one
 * and restarts a 50 ms timer, so only the last height in a burst reaches onKeyboardHeightShown or
 * onKeyboardHeightHidden. attach starts the reports; detach stops them and drops any pending
 * callback.
 */
package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.ScreenEventListener
import com.syvonix.lib.applet.utils.MainHandler

open class DelayedKeyboardHeightListener : ScreenEventListener {

    private var pending: Boolean = false
    private var height: Int = 0
    private var keyboardDelegate: KeyboardHeightSource? = null

    private val notifyRunnable = object : Runnable {
        override fun run() {
            // A negative height reaches neither hook; the run only clears pending.
            if (height > 0) {
                onKeyboardHeightShown(height)
            } else if (height == 0) {
                onKeyboardHeightHidden(height)
            }
            pending = false
        }
    }

    open fun onKeyboardHeightShown(height: Int) {

    }

    open fun onKeyboardHeightHidden(height: Int) {

    }

    fun detach() {
        keyboardDelegate?.removeListener(this)
        keyboardDelegate = null
        if (pending) {
            MainHandler.get().removeCallbacks(notifyRunnable)
            pending = false
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isShown: Boolean) {
        // height starts at 0, so a first report of 0 is dropped here.
        if (this.height == height) {
            return
        }
        if (pending) {
            MainHandler.get().removeCallbacks(notifyRunnable)
        }
        MainHandler.get().postDelayed(notifyRunnable, 50)
        pending = true
        this.height = height
    }

    fun attach(source: KeyboardHeightSource) {
        keyboardDelegate = source
        source.addListener(this)
    }

}
