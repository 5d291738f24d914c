package com.syvonix.lib.applet.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.syvonix.lib.applet.media.video.live.LiveCallback
import org.json.JSONObject

/**
 * A live-pusher component the host app supplies (its class is named under "live-pusher" in the
 * host's settings, FinAppConfig.componentClassNames): it makes the camera view over a page whose
 * pictures it pushes to the page's url, and tells the page its events.
 */
interface ILivePusher {

    val showNativeViewParams: ILivePlayer.ShowNativeViewParams

    /** Where the pusher pushes (null before [onCreateLivePusher]). */
    val livePusherParams: LivePusherParams?

    /** Makes the pusher's view for the page's [params] (url, autopush ...). */
    fun onCreateLivePusher(context: Context, nativeViewId: String, params: JSONObject, events: ILivePlayer.EventSender): View

    fun onCreateEventHandler(activity: Activity, nativeViewId: String, view: View): EventHandler

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)

    /** The pusher's tasks. */
    interface EventHandler {
        fun livePusherStart(params: Map<String, Any?>, callback: LiveCallback)
        fun livePusherPause(params: Map<String, Any?>, callback: LiveCallback)
        fun livePusherStop(params: Map<String, Any?>, callback: LiveCallback)
    }

    class LivePusherParams(val url: String?, val autopush: Boolean?)
}
