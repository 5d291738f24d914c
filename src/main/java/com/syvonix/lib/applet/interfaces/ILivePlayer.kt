package com.syvonix.lib.applet.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.syvonix.lib.applet.media.video.live.LiveCallback
import org.json.JSONObject

/**
 * A live-player component the host app supplies (its class is named under "live-player" in the
 * host's settings, FinAppConfig.componentClassNames): it makes the view that plays a stream over a
 * page and tells the page its events through [EventSender].
 */
interface ILivePlayer {

    /** The native view the player shows as: its id over the page. */
    val showNativeViewParams: ShowNativeViewParams

    /** The stream the player was made for (null before [onCreateLivePlayer]). */
    val livePlayerParams: LivePlayerParams?

    /** Makes the player's view for the page's [params] (src, autoplay, muted ...). */
    fun onCreateLivePlayer(context: Context, nativeViewId: String, params: JSONObject, events: EventSender): View

    fun onCreateEventHandler(activity: Activity, nativeViewId: String, view: View): EventHandler

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    /** The player's tasks. */
    interface EventHandler {
        fun livePlayerPlay(params: Map<String, Any?>, callback: LiveCallback)
        fun livePlayerPause(params: Map<String, Any?>, callback: LiveCallback)
        fun liveplayerStop(params: Map<String, Any?>, callback: LiveCallback)
    }

    class ShowNativeViewParams(val nativeViewId: String)

    class LivePlayerParams(val src: String?, val autoplay: Boolean?)

    /** Carries a live component's event [name] with its [detail] to the page. */
    fun interface EventSender {
        fun send(name: String, detail: JSONObject)
    }
}
