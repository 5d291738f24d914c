package com.syvonix.lib.applet.media.video

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import com.syvonix.lib.applet.media.video.player.VideoPlayer

/**
 * The video player service's binder (PlayerService, in the applet's own process): its players, one
 * per applet, page and player id.
 */
interface IVideoPlayerService : IInterface {

    fun getPlayer(appId: String, pageId: Int, playerId: String): VideoPlayer

    abstract class Stub : Binder(), IVideoPlayerService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.syvonix.lib.applet.media.video.IVideoPlayerService"

            /** The service's local binder as the interface (the service runs in the caller's process). */
            @JvmStatic
            fun asInterface(binder: IBinder): IVideoPlayerService =
                binder.queryLocalInterface(DESCRIPTOR) as IVideoPlayerService
        }
    }
}
