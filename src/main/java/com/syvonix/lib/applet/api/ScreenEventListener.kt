package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.model.Event

/**
 * What hears the screen's goings-on: a web view container's script calls, answered at once
 * ([handleSync]) or through the calling bridge ([handleAsync]), and the keyboard's height and the
 * screen's orientation as the keyboard's providers (utils/keyboard) measure them. Each hearer takes
 * what it is for; a script call it doesn't take is not supported.
 */
interface ScreenEventListener {
    fun handleSync(event: Event): String = apiFailString(event.name.orEmpty(), "not supported")
    fun handleAsync(event: Event, bridge: IJSBridge) = bridge.invokeCallback(event.callbackId, handleSync(event))
    fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {}
    fun onKeyboardHeightChanged(height: Int, orientation: Int, isShown: Boolean) {}
}
