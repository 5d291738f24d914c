package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.ScreenEventListener

/** Measures the screen's keyboard: its hearers hear each new height (and orientation); [getKeyboardHeight] is the last one, -1 before any. */
interface KeyboardHeightSource {
    fun addListener(listener: ScreenEventListener)
    fun removeListener(listener: ScreenEventListener)
    fun getKeyboardHeight(): Int
}
