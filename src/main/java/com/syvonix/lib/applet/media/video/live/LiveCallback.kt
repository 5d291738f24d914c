package com.syvonix.lib.applet.media.video.live

/**
 * The answer of a live component's task (play, stop, start a push ...): the component calls one of
 * these when the task is done or has failed. The base answers nowhere.
 */
open class LiveCallback {
    open fun onSuccess(result: Map<String, Any?>) {}
    open fun onFail(code: Int, message: String?) {}
}
