package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.ObservableEmitter

/** Measures the screen's keyboard: its hearers hear each new height (and orientation); [getKeyboardHeight] is the last one, -1 before any. */
interface KeyboardHeightSource {
    fun addListener(listener: ObservableEmitter)
    fun removeListener(listener: ObservableEmitter)
    fun getKeyboardHeight(): Int
}
