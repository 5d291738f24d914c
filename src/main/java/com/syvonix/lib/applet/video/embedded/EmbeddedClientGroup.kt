package com.syvonix.lib.applet.video.embedded

/**
 * The player and controller widgets of one video-player-id; the listener hears when the controller
 * widget comes.
 */
class EmbeddedClientGroup {

    interface Listener {
        fun onVideoControllerEmbeddedClientAvailable(client: VideoControllerEmbeddedClient)
    }

    var listener: Listener? = null

    var videoPlayerClient: VideoPlayerEmbeddedClient? = null

    var videoControllerClient: VideoControllerEmbeddedClient? = null
        set(value) {
            field = value
            if (value != null) listener?.onVideoControllerEmbeddedClientAvailable(value)
        }
}
