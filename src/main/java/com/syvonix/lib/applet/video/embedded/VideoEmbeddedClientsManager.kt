/*
 * Keeps one EmbeddedClientGroup per video player id, so the player widget client and the
 * controller widget client created for the same id can find each other. Both factory methods read
 * the id from the video-player-id param, reuse or create the group, and store the new client in
 * it. A missing or blank id yields null and creates no group. Creating a second client of the same
 * kind for an id replaces the one the group held.
 */
package com.syvonix.lib.applet.video.embedded

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {

    companion object {
        const val TAG = "VideoEmbeddedClientsManager"
        const val VIDEO_PLAYER_ID = "video-player-id"
    }

    /**
     * Maps player id to group; removeClient drops the whole group, so a later client with that id
     * starts a fresh one.
     */
    private val clientsMap : HashMap<String, EmbeddedClientGroup> by lazy {
        HashMap<String, EmbeddedClientGroup>()
    }

    fun createVideoPlayerClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget): VideoPlayerEmbeddedClient? {
        val id = params[VIDEO_PLAYER_ID]
        if (id.isNullOrBlank()) return null
        var clientGroup = clientsMap[id]
        if (clientGroup == null) {
            clientGroup = EmbeddedClientGroup()
            clientsMap[id] = clientGroup
        }
        val videoPlayerClient =
            VideoPlayerEmbeddedClient(pageCore, params, widget, clientGroup).apply {
                clientGroup.videoPlayerClient = this
            }
        FLog.d(
            TAG,
            "createVideoPlayerEmbeddedClient $clientsMap"
        )
        return videoPlayerClient
    }

    fun createVideoControllerClient(
        embeddedManager: EmbeddedManager,
        pageCore: PageCore,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        val id = params[VIDEO_PLAYER_ID]
        if (id.isNullOrBlank()) return null
        var clientGroup = clientsMap[id]
        if (clientGroup == null) {
            clientGroup = EmbeddedClientGroup()
            clientsMap[id] = clientGroup
        }
        val controllerClient =
            VideoControllerEmbeddedClient(pageCore, params, widget, clientGroup).apply {
                clientGroup.videoControllerClient = this
            }

        FLog.d(
            TAG,
            "createVideoControllerEmbeddedClient $clientsMap"
        )
        return controllerClient
    }

    fun removeClient(id: String?) {
        clientsMap.remove(id)
    }

}
