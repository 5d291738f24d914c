/*
 * Keeps process-wide maps of live-pusher implementations and their contexts, and picks each host's
 * pusher class by reflection. createPusher stores under the caller's id, but createPusherContext
 * stores under the pusher's native view id, so the two keys may differ. destroyPusher removes the
 * pusher before calling its teardown, so an unknown id does nothing. Contexts leave only through
 * removePusherContext.
 */
package com.syvonix.lib.applet.media.video.live

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.context.LivePusherContext
import com.syvonix.lib.applet.page.PageCore

/**
 * 直播组件管理器
 *
 */
object LivePusherManager {

    private val pushers = mutableMapOf<String, ILivePusher>()
    private val pusherContexts = mutableMapOf<String, LivePusherContext>()

    fun createPusher(host: Host, pusherId: String): ILivePusher? {
        return createImpl(host)?.also { pushers[pusherId] = it }
    }

    /**
     * Reads the class name under "live-pusher" and tries the Host constructor before the no-arg
     * one. If there is no name, or any class lookup, construction or cast fails, the result is
     * null, and a failure also prints its stack trace.
     */
    fun createImpl(host: Host): ILivePusher? {
        return try {
            host.getComponentClassNames()?.get("live-pusher")?.let {
                val livePusherClass = Class.forName(it)
                try {
                    livePusherClass.getConstructor(Host::class.java).newInstance(host) as ILivePusher
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: livePusherClass.newInstance() as ILivePusher
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getPusher(pusherId: String): ILivePusher? {
        return pushers[pusherId]
    }

    fun destroyPusher(context: Context, pusherId: String, innerPusher: View) {
        pushers.remove(pusherId)?.onDestroyLivePusher(context, pusherId, innerPusher)
    }

    fun createPusherContext(
        host: Host,
        pusher: ILivePusher?,
        innerPusher: View?,
        pageCore: PageCore?
    ): LivePusherContext? {
        // Returns null unless both the pusher and its view exist. A repeated native view id
        // overwrites the earlier context.
        return if (pusher != null && innerPusher != null) {
            LivePusherContext(host, pusher, innerPusher, pageCore).also {
                pusherContexts[pusher.showNativeViewParams.nativeViewId] = it
            }
        } else null
    }

    fun getPusherContext(pusherId: String): LivePusherContext? {
        return pusherContexts[pusherId]
    }

    fun removePusherContext(pusherId: String): LivePusherContext? {
        return pusherContexts.remove(pusherId)
    }
}
