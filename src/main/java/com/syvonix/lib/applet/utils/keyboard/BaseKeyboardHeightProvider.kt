/*
 * Keeps the last known keyboard height and screen orientation and passes changes on to registered
 * ScreenEventListener objects. Subclasses measure the keyboard and call updateKeyboardHeight. An
 * orientation change is reported first, then a height change, and each is sent only when the value
 * differs from the stored one.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.forEachItem
import com.syvonix.lib.applet.page.ScreenEventListener
import java.util.LinkedList

abstract class BaseKeyboardHeightProvider(activity: Activity) : KeyboardHeightSource {

    private val listeners = LinkedList<ScreenEventListener>()

    private var orientation = activity.resources.configuration.orientation

    /**
     * -1 means nothing has been measured yet, so the first reported height, even 0, reaches the
     * listeners.
     */
    private var keyboardHeight = -1

    open fun updateKeyboardHeight(keyboardHeight: Int, orientation: Int, isShown: Boolean) {
        if (orientation != this.orientation) {
            listeners.forEachItem { it.onOrientationChanged(this.orientation, orientation) }
            this.orientation = orientation
        }
        if (this.keyboardHeight != keyboardHeight) {
            listeners.forEachItem { it.onKeyboardHeightChanged(keyboardHeight, orientation, isShown) }
            this.keyboardHeight = keyboardHeight
        }
    }

    override fun addListener(listener: ScreenEventListener) {
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    override fun removeListener(listener: ScreenEventListener) {
        if (!listeners.contains(listener)) {
            return
        }
        listeners.remove(listener)
    }

    override fun getKeyboardHeight(): Int = keyboardHeight

}
